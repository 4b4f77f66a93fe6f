package com.seldera.renmai.data;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Listener interfaces through which the data managers report parsed results. Listeners are
 * called on the parsing thread.
 */
public interface RenMaiDataOperator {

	/**
	 * These run on the parsing thread. Implementations that touch views must post to the UI
	 * thread, since Android allows view changes only there.
	 */
	public static interface SearchDataListener {
		void notifyTotalCount(int totalCount);

		void notifySearchRslAdd(List<UserInfo> infos);

		void notifySearchRslsAdd(List<UserInfoExtend> infos);
	}

	public static interface ResponseListener {
		void notifyResopnse(long uid);
	}

	public static interface UserCardListener {
		void notifyUserInfoUpdate(UserInfo info, boolean bavatarChange);
	}

	public static interface ContactDataListener {
		void notifyContactsAdd(List<UserInfo> infos);

		void notifyContactsUpdate(List<UserInfo> infos);

		void notifyContactRemove(UserInfo info);
	}

	public static interface ResponseSendCard {
		/**
		 * phoneSet: the numbers the server could not deliver the card to.
		 */
		void notifySendCard(Set<String> phoneSet);
	}

	public static interface MessageListener {
		void notifyMsgAdd(UserConversation cvs, Collection<UserMessage> msgs);

		void notifyMsgUpdate(UserConversation cvs, Collection<UserMessage> msgs);

		void notifyMsgDel(UserConversation cvs, Collection<UserMessage> msgs);

		void notifyCvsDel(UserConversation cvs);
	}

	public static interface ConversationListener {
		void notifyConversationsAdd(Collection<UserConversation> cvss);

		/**
		 * Deleted conversations are given by peer id, not as objects.
		 */
		void notifyConversationsDel(Collection<String> peerids);
	}
}
