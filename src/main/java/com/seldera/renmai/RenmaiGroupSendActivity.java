/*
 * Sends one typed text to every user in a list passed in the launching intent, as a separate
 * private message to each. initialData reads the users and makes sure each has a conversation, and
 * initialView shows their nicknames and count in the header. The send button is enabled only while
 * the input has text. sendMessage clears the input, then on a worker thread builds, saves and
 * sends one UserMessage per recipient. A message listener, registered in onCreate and removed in
 * onDestroy, refreshes the list on the UI thread.
 */
package com.seldera.renmai;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.seldera.renmai.data.RenMaiDataEngine;
import com.seldera.renmai.data.RenMaiDataOperator;
import com.seldera.renmai.data.UserConversation;
import com.seldera.renmai.data.UserInfo;
import com.seldera.renmai.data.UserMessage;
import com.seldera.renmai.data.UserMessageManager;
import com.seldera.renmai.util.UmsLog;
import com.seldera.renmai.view.MessageAdapter;

import java.util.Collection;
import java.util.List;

public class RenmaiGroupSendActivity extends ParentActivity implements View.OnClickListener
{
	RenMaiDataEngine mDataEngine = RenMaiDataEngine.getRenMaiDataEngine();
	// conversation ============================
	ImageButton mAvatar;
	
	// message ==================================
	ListView mChatListView;

	MessageAdapter mAdapter;

	UserMessageManager mUserMessageManager;
	
	/**
	 * Kept in a field so the same instance can be passed to removeMessageListener in onDestroy.
	 */
	MessageListenerImpl messageListenerImpl = new MessageListenerImpl();
	
	Handler mHandler = new Handler();
	
	View mChatFooterView;
	
	Button mSendButton;
	EditText mEditText;
	ImageButton mRefrshButton;
	
	List<UserInfo> mUserInfos;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.renmai_group_chat_view);
		
		mUserMessageManager = mDataEngine.getUserMessageManager();
		
		mUserMessageManager.addMessageListeners(messageListenerImpl);
		
		// Must run before initialView, which reads mUserInfos to build the header.
		initialData();
		
		initialView();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mUserMessageManager.removeMessageListener(messageListenerImpl);
	}
	
	void initialData()
	{
		Bundle users = getIntent().getBundleExtra("users");
		// The list arrives under "userlist" inside the "users" bundle; the cast is unchecked.
		mUserInfos = (List<UserInfo>) users.getSerializable("userlist");
		for(UserInfo info : mUserInfos)
		{
			// The numeric user id is turned into a string by concatenating it with "".
			mUserMessageManager.checkAndCreateConversation("" + info.getUserid(), info.getNickName());
		}
	}
	
	void initialView()
	{
		View chatHeadView = findViewById(R.id.card_header);
		mAvatar = (ImageButton)chatHeadView.findViewById(R.id.card_avatar);
		mAvatar.setImageResource(R.drawable.groups_normal);
		
		EditText mCardName = (EditText)chatHeadView.findViewById(R.id.card_name);
		EditText mCardMoblie = (EditText)chatHeadView.findViewById(R.id.card_mobile);
		String nameString = "";
		for(UserInfo info : mUserInfos)
		{
			// Every nickname is followed by a semicolon, so two users give "Ann;Bob;".
			nameString += info.getNickName() + ";";
		}
		
		mCardName.setText(nameString);
		mCardName.setEnabled(false);
		mCardMoblie.setEnabled(false);
		mCardMoblie.setText(mUserInfos.size() + getString(R.string.total_talk_num));
		
		mChatFooterView = findViewById(R.id.chatfoot_view);
		mEditText = (EditText) mChatFooterView.findViewById(R.id.edit_msg);
		mSendButton = (Button) mChatFooterView.findViewById(R.id.send);
		mRefrshButton= (ImageButton) mChatFooterView.findViewById(R.id.refresh);
		
		mChatListView = (ListView) findViewById(R.id.chat_list);

		mAdapter = new MessageAdapter(this);
		mAdapter.setGroupTag(true);

		mChatListView.setAdapter(mAdapter);

		mEditText.addTextChangedListener(watcher);
		mEditText.setOnClickListener(onClick);
		mSendButton.setOnClickListener(onClick);
		mRefrshButton.setVisibility(View.GONE);
		
		// Starts disabled; the watcher enables it once the input holds at least one character.
		mSendButton.setEnabled(false);
	}
	
	TextWatcher watcher = new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			
		}
		
		@Override
		public void afterTextChanged(Editable s)
		{
			if(s.length() == 0)
			{
				mSendButton.setEnabled(false);
			}
			else
			{
				mSendButton.setEnabled(true);
			}
		}
	};
	
	 View.OnClickListener onClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(v == mSendButton)
			{
				sendMessage();
			}
			else if(v == mEditText)
			{
				// Scrolls to the last message 300 ms after the input is tapped.
				mChatListView.postDelayed(new Runnable()
				{
					
					@Override
					public void run()
					{
						mChatListView.setSelection(mAdapter.getCount()-1);
					}
				}, 300);
			}
		}
	};
	
	 protected void sendMessage()
	{
		 // The text is read and the field cleared on the UI thread before the worker starts;
		 // clearing it also disables the send button through the watcher.
		 final String content = mEditText.getText().toString();
		 mEditText.setText("");
		 final String uid = RenMaiApplicataion.getUserid();
		 new Thread(new Runnable()
		 {
			@Override
			public void run()
			{
				// Each recipient's message gets a creation time one millisecond later than the
				// previous one: three recipients at time T get T, T+1 and T+2, so the times stay
				// distinct.
				long time = System.currentTimeMillis();
				for(UserInfo info : mUserInfos)
				{
					// Long.parseLong throws NumberFormatException on a non-numeric id, which would
					// end the thread before anything is sent.
					UserMessage message = new UserMessage(Long.parseLong(uid));
					message.setCreateTime(time);
					time++;
					message.setMessageBody(content);
					message.setPeerid(info.getUserid());
					message.setPeernick(info.getNickName());
					message.setRead(true);
					message.setIsSender(true);
					// The message is saved before it is sent, and a failed send is only logged, so
					// the loop goes on to the next recipient.
					mUserMessageManager.saveTempMessage(message);
					try
					{
						mDataEngine.sendPrivateMsg(message);
					}
					catch (Exception e)
					{
						UmsLog.error(e);
					}
				}
			}
		 }).start();
	}
	
	class MessageListenerImpl implements RenMaiDataOperator.MessageListener
	{

		@Override
		public void notifyMsgAdd(UserConversation conversation, final Collection<UserMessage> msgs)
		{
			// Listener calls may come from another thread, so the adapter change is posted to the
			// UI thread.
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					mAdapter.addLaterMsgs(msgs);
				}
			});
		}
		
		@Override
		public void notifyMsgUpdate(UserConversation conversation, final Collection<UserMessage> msgs)
		{
			mHandler.post(new Runnable()
			{	
				@Override
				public void run()
				{
					mAdapter.notifyDataSetChanged();
				}
			});
		}
		
		@Override
		public void notifyMsgDel(UserConversation conversation, Collection<UserMessage> msgs)
		{
			
		}
		
		@Override
		public void notifyCvsDel(UserConversation conversation)
		{
			
		}
		
	}

	@Override
	public void onClick(View v)
	{
		
	}
}
