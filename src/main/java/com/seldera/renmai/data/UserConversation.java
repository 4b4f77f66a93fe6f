package com.seldera.renmai.data;

import com.seldera.renmai.util.Unicode2Pinyin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * One peer's chat: its message list, unread count and the latest message.
 */
public class UserConversation {
	private String peerid;
	private String nickname;
	private List<UserMessage> msgList = new ArrayList<UserMessage>();
	
	private int unreadNum;
	private UserMessage latestMessage;
	String mSearchField;

	private UserMessageManager messageManager;
	
	/**
	 * Ascending by createtime. A null on either side compares equal.
	 */
	Comparator<UserMessage> mComparator = new Comparator<UserMessage>()
	{
		public int compare(UserMessage object1, UserMessage object2) 
		{
	    	if ( object1==null || object2==null )
	    		return 0;
			if (object1.createtime>object2.createtime) return 1;
			if (object1.createtime < object2.createtime) return -1;
			return 0;
		}
	};
	
	public UserConversation(UserMessageManager userMessageManager, String uid, String nick)
	{
		peerid = uid;
		nickname = nick;
		// Nickname plus its pinyin, so a search can match either form. It is lowercased on read.
		mSearchField = nick+Unicode2Pinyin.getPinyin(nick);
		messageManager = userMessageManager;
	}
	
	/**
	 * Leaves messageManager unset, while the mark and handle methods notify through it.
	 */
	public UserConversation(String uid, String nick)
	{
		peerid = uid;
		nickname = nick;
		mSearchField = nick+Unicode2Pinyin.getPinyin(nick);
	}
	
	public String getSearchField()
	{
		return this.mSearchField.toLowerCase();
	}
	
	public String getPeerNickname()
	{
		// Takes the nickname from the latest message, so a renamed peer shows the new name.
		if ( this.getLatestMessage()!=null )
			this.nickname = this.getLatestMessage().getpeerNick();
		return nickname;
	}
	
	public String getPeerID()
	{
		return peerid;
	}
	
	public List<UserMessage> getUserMessages()
	{
		return this.msgList;
	}

	public UserMessage getLatestMessage()
	{
		// The last list entry counts as newest. latestMessage is only the fallback for an empty
		// list.
		if ( this.msgList.size()>0 )
			return this.msgList.get(this.msgList.size()-1);
		return this.latestMessage;
	}
	
	public void setLatestMsg(UserMessage msg)
	{
		this.latestMessage = msg;
	}

	public int getUnReadNum()
	{
		return this.unreadNum;
	}
	
	public void addUserMsg(UserMessage msg)
	{
		msgList.add(msg);
		if ( !msg.bread)
			this.unreadNum++;
		this.latestMessage = msg;
	}
	
	public void closeConversation()
	{
		this.markAllMsgRead();
		// Marking read first makes the update notice cover every unread message. Keeping only the
		// latest message still leaves a preview.
		this.msgList.clear();
		if ( this.latestMessage!=null )
			this.msgList.add(this.latestMessage);
	}
	
	public void markMessagesRead(List<Long> messages)
	{
		List<UserMessage> unreadList = new ArrayList<UserMessage>();
		for(Long msgid : messages)
		{
			UserMessage msg = this.containMessage(msgid);
			// Skipping messages already read keeps a repeated id from decrementing unreadNum
			// twice.
			if ( msg!=null && !msg.bread )
			{
				//update status
				msg.bread = true;
				unreadList.add(msg);
				this.unreadNum--;
			}
		}
		if ( unreadList.size()>0 )
			messageManager.notifyMessageUpdate(this, unreadList);
	}

	public void markAllMsgRead()
	{
		List<UserMessage> unreadList = new ArrayList<UserMessage>();
		for(UserMessage msg : this.msgList)
		{
			if ( !msg.isRead() )
			{
				unreadList.add(msg);
				msg.bread = true;
			}
		}
		this.unreadNum = 0;
		if ( unreadList.size()>0 )
			messageManager.notifyMessageUpdate(this, unreadList);
	}
	
	public void handleAllMessages(List<UserMessage> messages)
	{
		// Iterates backwards so removing known messages from the caller's list doesn't skip
		// entries.
		for(int i=messages.size()-1; i>=0; i--)
		{
			UserMessage msg = messages.get(i);
			if ( this.containMessage(msg) )
				messages.remove(i);
		}
		if ( messages.size()>0 )
			this.handleNewMessages(messages);
	}
	
	public void handleNewMessages(List<UserMessage> messages)
	{
		//add new messages
		this.msgList.addAll(messages);
		
		for(UserMessage msg : messages)
		{
			if ( !msg.bread )
				this.unreadNum++;
		}
		
		messageManager.notifyMessagesAdd(this, messages);
	}

	public void handleDelMessages(List<UserMessage> messages)
	{
		for(int i=0; i<messages.size(); i++)
		{
			UserMessage msg = messages.get(i);
			msg = this.containMessage(msg.getMessgeID());
			if (msg!=null && !msg.bread )
				this.unreadNum--;
			this.msgList.remove(msg);
		}
		// Notifies with the full given list, including ids not found here.
		messageManager.notifyMessageDel(this, messages);
	}

	public void handleDelConversation()
	{
		messageManager.notifyConversationDel(this);
	}
	
	public UserMessage containMessage(long msgid)
	{
		for(UserMessage msg : this.msgList)
		{
			if ( msgid==msg.msgid )
				return msg;
		}
		return null;
	}

	public boolean containMessage(UserMessage msg)
	{
		for(UserMessage rec : this.msgList)
		{
			if ( rec.msgid==msg.msgid)
				return true;
		}
		return false;
	}

}
