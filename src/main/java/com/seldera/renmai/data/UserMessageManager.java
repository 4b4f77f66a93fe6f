/*
 * Keeps the in-memory list of conversations, loaded from the local message database at
 * construction, and turns XML server replies into message and conversation changes. Each parse
 * method walks the reply with an XmlPullParser and builds UserMessage objects. It then finds or
 * creates the peer's UserConversation through checkAndCreateConversation and passes the messages
 * to that conversation's handle methods. The notify methods work in the other direction: each one
 * tells every registered MessageListener about a change and then writes it to UserMessageDataBase.
 * The parse methods and getTotalUnreadCount are synchronized on the manager; the listener setters,
 * the lookups and the notify methods are not.
 */
package com.seldera.renmai.data;

import android.util.Xml;

import com.seldera.renmai.RenMaiApplicataion;
import com.seldera.renmai.data.RenMaiDataOperator.ConversationListener;
import com.seldera.renmai.data.RenMaiDataOperator.MessageListener;
import com.seldera.renmai.util.UmsLog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;

public class UserMessageManager {

	/**
	 * Held conversations in creation order, with the stored ones first; getConversation searches
	 * it linearly and getLocalConversations hands out this same list rather than a copy.
	 */
	private List<UserConversation> convList = new ArrayList<UserConversation>();
	ConversationListener mConversationListener = null;
	/**
	 * A HashSet, so registering the same listener twice keeps one entry and notifies it once.
	 */
	Set<MessageListener> messageListeners = new HashSet<MessageListener>();

	UserMessageDataBase mUserMsgDb = new UserMessageDataBase(this);

	UserMessageManager() {
		convList.addAll(mUserMsgDb.getAllConversation());
		if (mConversationListener != null) {
			mConversationListener.notifyConversationsAdd(convList);
		}
	}

	public void setConversationListener(ConversationListener listener) {
		mConversationListener = listener;
	}

	public void addMessageListeners(MessageListener listener) {
		if (listener != null) {
			messageListeners.add(listener);
		}
	}

	public void removeMessageListener(MessageListener listener) {
		messageListeners.remove(listener);
	}

	/**
	 * Parses one peer's message list. Every resulting message goes to the conversation keyed by
	 * the peerid argument, whatever ids the XML carries. Returns 1 whenever the document is fully
	 * read; parser and number-format errors propagate as exceptions.
	 */
	public synchronized int parseGetUserMsgs(InputStream is, String peerid)
			throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		List<UserMessage> messages = new ArrayList<UserMessage>();
		UserMessage userMessage = null;
		String uid = RenMaiApplicataion.getUserid();

		parser.setInput(is, null);
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String elementName;
			switch (eventType) {
			case XmlPullParser.START_TAG:
				elementName = parser.getName();

				if ("msg_list".equals(elementName)) {

				} else if ("msg_info".equals(elementName)) {
					// Only start tags are handled, so a message is complete when the next msg_info
					// begins; the last message is added after the loop.
					if (userMessage != null) {
						messages.add(userMessage);
					}
					userMessage = new UserMessage();
				} else if ("from_id".equals(elementName)) {
					String from = parser.nextText();
					// Example: with the current user id "42", from_id "42" marks the message as
					// sent by us and leaves peerid to to_id, while from_id "7" makes it received
					// with peerid 7.
					if (from.equals(uid)) {
						userMessage.issender = true;
					} else {
						userMessage.issender = false;
						userMessage.peerid = Long.parseLong(from);
					}
				} else if ("to_id".equals(elementName)) {
					String to = parser.nextText();
					if (to.equals(uid)) {
						userMessage.issender = false;
					} else {
						userMessage.issender = true;
						userMessage.peerid = Long.parseLong(to);
					}
				} else if ("msgid".equals(elementName)) {
					userMessage.msgid = Long.parseLong(parser.nextText());
				} else if ("message".equals(elementName)) {
					userMessage.message = parser.nextText();
				} else if ("isread".equals(elementName)) {
					// Boolean.parseBoolean yields true only for "true", ignoring case; any other
					// text, including empty, gives false.
					userMessage.bread = Boolean.parseBoolean(parser.nextText());
				} else if ("createtime".equals(elementName)) {
					userMessage.createtime = Long.parseLong(parser.nextText());
				} else if ("readtime".equals(elementName)) {
					userMessage.readtime = Long.parseLong(parser.nextText());
				}
				break;
			default:
			}
			eventType = parser.next();
		}
		if (userMessage != null) {
			messages.add(userMessage);
		}
		// An empty reply creates no conversation and notifies no one.
		if (messages.size() > 0) {
			// The peer id also serves as the nickname, which is used only if the conversation is
			// new.
			UserConversation conversation = checkAndCreateConversation(peerid,
					peerid);
			conversation.handleNewMessages(messages);
		}

		return 1;
	}

	/**
	 * Parses messages with any number of peers. It collects each peer's id, then splits the
	 * messages into one batch per peer and hands each batch to that peer's conversation through
	 * handleAllMessages.
	 */
	public synchronized int parseGetAllUserMsgs(InputStream is)
			throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		List<UserMessage> messages = new ArrayList<UserMessage>();
		UserMessage userMessage = null;
		String uid = RenMaiApplicataion.getUserid();
		// Peer ids are kept as the strings seen in from_id or to_id; ids equal to the current
		// user's id are never added.
		Set<String> peerSet = new HashSet<String>();

		parser.setInput(is, null);
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String elementName;
			switch (eventType) {
			case XmlPullParser.START_TAG:
				elementName = parser.getName();

				if ("msg_list".equals(elementName)) {

				} else if ("msg_info".equals(elementName)) {
					if (userMessage != null) {
						messages.add(userMessage);
					}
					userMessage = new UserMessage();
				} else if ("from_id".equals(elementName)) {
					String from = parser.nextText();
					if (from.equals(uid)) {
						userMessage.issender = true;
					} else {
						userMessage.issender = false;
						userMessage.peerid = Long.parseLong(from);
						peerSet.add(from);
					}
				} else if ("to_id".equals(elementName)) {
					String to = parser.nextText();
					if (to.equals(uid)) {
						userMessage.issender = false;
					} else {
						userMessage.issender = true;
						userMessage.peerid = Long.parseLong(to);
						peerSet.add(to);
					}
				} else if ("nick".equals(elementName)) {
					userMessage.peernick = parser.nextText();
					UmsLog.info("PeerID", "pnick: " + userMessage.peernick);
				} else if ("avatar".equals(elementName)) {
					userMessage.peerIcon = parser.nextText();
				} else if ("msgid".equals(elementName)) {
					userMessage.msgid = Long.parseLong(parser.nextText());
				} else if ("message".equals(elementName)) {
					userMessage.message = parser.nextText();
				} else if ("isread".equals(elementName)) {
					// The branch depends on issender, which from_id or to_id set earlier in the
					// same msg_info. For our own sent message, isread describes the peer's reading
					// and goes to breadbyPeer, while bread is forced true.
					if (userMessage.issender) {
						userMessage.bread = true;
						userMessage.breadbyPeer = Boolean.parseBoolean(parser
								.nextText());
					} else {
						userMessage.bread = Boolean.parseBoolean(parser
								.nextText());
					}
				} else if ("createtime".equals(elementName)) {
					userMessage.createtime = Long.parseLong(parser.nextText());
				} else if ("readtime".equals(elementName)) {
					userMessage.readtime = Long.parseLong(parser.nextText());
				}
				break;
			default:
			}
			eventType = parser.next();
		}
		if (userMessage != null) {
			messages.add(userMessage);
		}
		// Each peer rescans the whole message list, so the cost is peers times messages.
		for (String pid : peerSet) {
			UmsLog.info("PeerID", "pid: " + pid);
			String pnick = pid;
			List<UserMessage> peerMessages = new ArrayList<UserMessage>();
			for (UserMessage msg : messages) {
				if (("" + msg.peerid).equals(pid)) {
					peerMessages.add(msg);
					// pnick changes whenever a message's nick differs, so it ends as the nick of
					// the last message for this peer.
					if (!pnick.equals(msg.getpeerNick())) {
						pnick = msg.getpeerNick();
					}
				}
			}
			UserConversation conversation = checkAndCreateConversation(pid,
					pnick);
			conversation.handleAllMessages(peerMessages);
		}

		return 1;
	}

	/**
	 * Reads the server's reply to a send and fills the passed message in place. The reply's
	 * createtime becomes localcreatetime and syscreatetime becomes createtime.
	 */
	public synchronized int parseSendPM(InputStream content, UserMessage message)
			throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(content, null);
		int eventType = parser.getEventType();
		long msgid = 0;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String elementName;
			switch (eventType) {
			case XmlPullParser.START_TAG:
				elementName = parser.getName();
				if (elementName.equals("msgid")) {
					msgid = Long.parseLong(parser.nextText());
					message.msgid = msgid;
				} else if (elementName.equals("createtime")) {
					message.localcreatetime = Long.parseLong(parser.nextText());
				} else if (elementName.equals("syscreatetime")) {
					message.createtime = Long.parseLong(parser.nextText());
				}
				break;
			default:
			}
			eventType = parser.next();
		}
		// msgid != 0 means message send success
		if (msgid != 0) {
			UserConversation conversation = checkAndCreateConversation(""
					+ message.peerid, message.peernick);
			List<UserMessage> messages = new ArrayList<UserMessage>(1);
			messages.add(message);
			// Goes through the temp-message update path, so the database call is
			// updateTempMessages rather than updateMessages.
			notifyTempMessageUpdate(conversation, messages);
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Deletion counts as confirmed when any response element has result="ok". The peer's
	 * conversation is then created if needed and told to delete the single message; 0 is returned
	 * otherwise.
	 */
	public synchronized int parseDelMsg(InputStream content, UserMessage message)
			throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(content, null);
		int eventType = parser.getEventType();
		boolean bdeleted = false;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String elementName;
			switch (eventType) {
			case XmlPullParser.START_TAG:
				elementName = parser.getName();

				if (elementName.equals("response")) {
					int count = parser.getAttributeCount();
					for (int i = 0; i < count; i++) {
						String attname = parser.getAttributeName(i);
						String attvalue = parser.getAttributeValue(i);
						if (attname.equals("result") && "ok".equals(attvalue)) {
							bdeleted = true;
						}
					}

				}

				break;
			default:
			}
			eventType = parser.next();
		}
		if (bdeleted) {
			List<UserMessage> msglist = new ArrayList<UserMessage>();
			msglist.add(message);
			UserConversation conversation = checkAndCreateConversation(""
					+ message.getPeerID(), message.getpeerNick());
			conversation.handleDelMessages(msglist);
			return 1;
		}
		return 0;
	}

	/**
	 * Synchronized like the other parsers. A missing conversation is not created, but success
	 * still returns 1.
	 */
	public synchronized int parseCleanCvs(InputStream content, long peerid)
			throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(content, null);
		int eventType = parser.getEventType();
		boolean bdeleted = false;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String elementName;
			switch (eventType) {
			case XmlPullParser.START_TAG:
				elementName = parser.getName();

				if (elementName.equals("response")) {
					int count = parser.getAttributeCount();
					for (int i = 0; i < count; i++) {
						String attname = parser.getAttributeName(i);
						String attvalue = parser.getAttributeValue(i);
						if (attname.equals("result") && "ok".equals(attvalue)) {
							bdeleted = true;
							// Stops the attribute scan at the first result="ok"; the outer loop
							// still reads to the end of the document.
							break;
						}
					}

				}

				break;
			default:
			}
			eventType = parser.next();
		}
		if (bdeleted) {
			// Only looks the conversation up, with the long peer id turned into its decimal
			// string, for example 7 becomes "7".
			UserConversation conversation = getConversation(""
					+ peerid);
			if (conversation != null) {
				conversation.handleDelConversation();
			}
			return 1;
		}
		return 0;
	}

	public UserMessageDataBase getLocalMsgDataBase() {
		return mUserMsgDb;
	}

	/**
	 * The timestamp goes to the database as a decimal string; older and count are passed through
	 * unchanged.
	 */
	public Collection<UserMessage> getLocalRecentMsg(String peerid, long time,
			boolean older, int count) {
		return mUserMsgDb.getMessagesFrom(peerid, "" + time, older, count);
	}

	/**
	 * Returns the held conversation for peerid or appends a new one, named by nickname (peerid
	 * when none is given). The conversation listener, if any, hears of the new conversation; the
	 * message listeners hear of it through its messages.
	 */
	public UserConversation checkAndCreateConversation(String peerid,
			String nickname) {
		UserConversation conversation = getConversation(peerid);
		if (conversation == null) {
			conversation = new UserConversation(this, peerid, nickname != null ? nickname : peerid);
			// Appending keeps creation order. This method is not synchronized, yet it also runs
			// from the unsynchronized saveTempMessage.
			convList.add(conversation);
			List<UserConversation> list = new ArrayList<UserConversation>(1);
			list.add(conversation);
			if (mConversationListener != null) {
				mConversationListener.notifyConversationsAdd(list);
			}
		}
		return conversation;
	}

	public UserConversation getConversation(String peerid) {
		for (UserConversation conversation : convList) {
			// First match wins; an unknown peer id gives null.
			if (conversation.getPeerID().equals(peerid)) {
				return conversation;
			}
		}
		return null;
	}

	/**
	 * Sums getUnReadNum over all conversations; with none held the total is 0.
	 */
	public synchronized int getTotalUnreadCount() {
		int i = 0;
		for (UserConversation conversation : convList) {
			i += conversation.getUnReadNum();
		}
		return i;
	}

	public long getLastRefreshTs() {
		return mUserMsgDb.getLastMsgTs();
	}

	public long getLastTsWithPeer(String peerid) {
		return mUserMsgDb.getLastMsgTsWithUser(peerid);
	}

	public Collection<UserConversation> getLocalConversations() {
		return convList;
	}

	/**
	 * Listeners hear of the new messages before they are saved.
	 */
	public void notifyMessagesAdd(UserConversation cvs, List<UserMessage> msgs) {
		for (MessageListener listener : messageListeners) {
			listener.notifyMsgAdd(cvs, msgs);
		}
		mUserMsgDb.saveMessages(msgs);
	}

	/**
	 * Stores a locally created message by routing it through its conversation's handleNewMessages,
	 * creating the conversation first when needed.
	 */
	public void saveTempMessage(UserMessage message) {
		UserConversation conversation = checkAndCreateConversation(""
				+ message.peerid, message.getpeerNick());
		List<UserMessage> messages = new ArrayList<UserMessage>(1);
		messages.add(message);
		conversation.handleNewMessages(messages);
	}

	public void notifyMessageUpdate(UserConversation conversation,
			List<UserMessage> msglist) {
		for (MessageListener listener : messageListeners) {
			listener.notifyMsgUpdate(conversation, msglist);
		}
		mUserMsgDb.updateMessages(msglist);
	}

	public void notifyTempMessageUpdate(UserConversation conversation,
			List<UserMessage> msglist) {
		for (MessageListener listener : messageListeners) {
			listener.notifyMsgUpdate(conversation, msglist);
		}
		mUserMsgDb.updateTempMessages(msglist);
	}

	public void notifyMessageDel(UserConversation conversation,
			List<UserMessage> msglist) {
		for (MessageListener listener : messageListeners) {
			listener.notifyMsgDel(conversation, msglist);
		}
		mUserMsgDb.deleteMessages(msglist);
	}

	public void notifyConversationDel(UserConversation conversation) {
		// Removed from the list first, so listeners see the list without it.
		convList.remove(conversation);
		for (MessageListener listener : messageListeners) {
			listener.notifyCvsDel(conversation);
		}
		mUserMsgDb.deleteConversation(conversation.getPeerID());
	}

	/**
	 * Clears listeners as well, so later notify calls reach no one until new ones register;
	 * dropping the table empties local storage.
	 */
	public void clearData() {
		convList.clear();
		mConversationListener = null;
		messageListeners.clear();
		mUserMsgDb.droptable();
	}

}
