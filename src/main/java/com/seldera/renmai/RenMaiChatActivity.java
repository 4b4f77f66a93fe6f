/*
 * Chat screen for one peer, named by the "uid" and "user_name" intent extras. onCreate registers a
 * message listener, builds the views and ensures a conversation exists. It then loads at most 20
 * stored messages on a worker thread and hands them to the adapter on the main thread through
 * mHandler; the first load then asks the server for messages after the newest shown one. Network
 * results reach the screen only through the MessageListenerImpl callbacks. Pull-to-refresh repeats
 * the local load, a long-press menu deletes messages, system-message buttons send agree or refuse
 * actions, and onStop marks shown unread messages read.
 */
package com.seldera.renmai;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ImageButton;
import android.widget.TextView;

import com.seldera.renmai.data.RenMaiDataEngine;
import com.seldera.renmai.data.RenMaiDataOperator.MessageListener;
import com.seldera.renmai.data.UserConversation;
import com.seldera.renmai.data.UserDataManager;
import com.seldera.renmai.data.UserMessage;
import com.seldera.renmai.data.UserMessageManager;
import com.seldera.renmai.util.UmsLog;
import com.seldera.renmai.view.MessageAdapter1;
import com.seldera.renmai.view.PullToRefreshListView;
import com.seldera.renmai.view.PullToRefreshListView.OnRefreshListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class RenMaiChatActivity extends ParentActivity implements OnClickListener {
  PullToRefreshListView mChatListView;
  UserMessageManager mUserMessageManager;
  RenMaiDataEngine mDataEngine;
  MessageAdapter1 mAdapter;
  ImageButton mLeftButton;
  String mPeerName;
  String mPeerId;
  
  View mChatFooterView;
  View mReplyView;

  /**
   * Time bound for the next local load. It starts one past the newest stored message, then moves
   * to the create time of the first adapter item after each load.
   */
  long mGetFromTime;
  UserConversation mConversation;
  AnimationDrawable reloadAnimation;

  /**
   * Kept in a field so the same instance added in onCreate is removed in onDestroy.
   */
  MessageListenerImpl messageListenerImpl = new MessageListenerImpl();

  /**
   * Created during construction on the main thread; worker threads post adapter and list updates
   * through it.
   */
  Handler mHandler = new Handler();

  TextWatcher watcher = new TextWatcher() {
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.renmai_chat_view);
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    mDataEngine = RenMaiDataEngine.getRenMaiDataEngine();
    mUserMessageManager = mDataEngine.getUserMessageManager();
    // Registered before any loading, so updates caused by the later network fetch are delivered
    // here.
    mUserMessageManager.addMessageListeners(messageListenerImpl);

    // Must run before the next line, because initialView reads mPeerId from the intent.
    initialView();

    mConversation = mUserMessageManager.checkAndCreateConversation(mPeerId, mPeerName);
    // Example: if the newest stored message has timestamp 1000, the first load is bounded by 1001.
    mGetFromTime = mUserMessageManager.getLastTsWithPeer(mPeerId) + 1;

    // Paired with the onRefreshComplete call that ends each local load.
    mChatListView.prepareForRefresh();
    sendGetRecentLocalMsg();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    stopReloadAnim();
    // Removing the listener keeps the manager from calling into this finished activity.
    mUserMessageManager.removeMessageListener(messageListenerImpl);
  }

  // get last cashed 20 message.
  private void sendGetRecentLocalMsg() {
    mChatListView.setLastUpdated(null);
    new Thread(new Runnable() {
      @Override
      public void run() {
        final List<UserMessage> messages = new ArrayList<UserMessage>();
        // Copied into a new list before sorting, so the collection the manager returned is not
        // reordered.
        messages.addAll(mUserMessageManager.getLocalRecentMsg(mPeerId, mGetFromTime,
            true, 20));
        Collections.sort(messages);
        // whether reached the root (top).
        if (messages.size() < 20) {
          mChatListView.setLessFlag(true);
        }
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            // whether this is the first load.
            boolean bfirstload = false;
            // Checked before the new messages are added; only the very first load is treated as
            // first.
            bfirstload = mAdapter.getCount() == 0 ? true : false;
            mAdapter.addEarlyMsgs(messages);
            if (mAdapter.getCount() > 0) {
              // Item 0 is the earliest shown message, so the next pull-to-refresh load is bounded
              // by its create time.
              mGetFromTime = ((UserMessage) mAdapter.getItem(0)).getCreateTime();
            }

            Calendar calendar = Calendar.getInstance();
            Date date = calendar.getTime();
            String note = getString(R.string.latest_refresh_time) + date.toLocaleString();
            mChatListView.onRefreshComplete(note);
            if (bfirstload) {
              // First load scrolls to the newest message at the bottom.
              mChatListView.setSelection(mAdapter.getCount() - 1);
              // Then asks the server for what came after the newest stored message.
              getMessageFromRemote();
            } else if (messages.size() > 0) {
              // keep the previously first message in view.
              mChatListView.setSelection(messages.size() + 1);
            }
          }
        });
      }
    }).start();
  }

  public void getMessageFromRemote() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        // Nothing is fetched when no message is shown. The call's return value is not used; the
        // list changes only through the listener callbacks.
        if (mAdapter.getCount() > 0) {
          long last_time = mAdapter.getlastTs();
          UmsLog.info("Chat", "last_time: " + last_time);
          try {
            mDataEngine.getUserMessagesFromNet(mPeerId, last_time);
          } catch (Exception e) {
            UmsLog.error(e);
          }
        }
        stopReloadAnim();
      }
    }).start();
  }

  private void initialView() {
    Intent intent = this.getIntent();
    // Long.parseLong below throws if this extra is missing or not numeric, so the caller must pass
    // a numeric uid.
    mPeerName = intent.getStringExtra("user_name");
    mPeerId = intent.getStringExtra("uid");

    View chatTitleView = findViewById(R.id.chat_title);
    View rightButton = chatTitleView.findViewById(R.id.title_right_btn);
    rightButton.setVisibility(View.GONE);

    TextView titleText = (TextView) chatTitleView.findViewById(R.id.title_text_id);
    mLeftButton = (ImageButton) chatTitleView.findViewById(R.id.title_left_btn);
    mLeftButton.setImageResource(R.drawable.ic_back);
    mLeftButton.setOnClickListener(onClick);
    
    UserDataManager manager = mDataEngine.getContactDataManager();
    manager.getFriendInfo(Long.parseLong(mPeerId));
    mChatFooterView = findViewById(R.id.chatfoot_view);
    mReplyView = mChatFooterView.findViewById(R.id.reply_table);
    mReplyView.setOnClickListener(onClick);    
    // Peer ids "0" and "1" are notification channels: the reply footer is hidden and the title
    // uses a fixed string instead of the peer name.
    if (mPeerId.equals("0")) {
    	mChatFooterView.setVisibility(View.GONE);
    	mPeerName = getString(R.string.system_notify);
    } else if (mPeerId.equals("1")) {
    	mChatFooterView.setVisibility(View.GONE);
    	mPeerName = getString(R.string.exchange_notify);
    }
    titleText.setText(mPeerName);
    
    mChatListView = (PullToRefreshListView) findViewById(R.id.chat_list);
    mAdapter = new MessageAdapter1(mChatListView, this);

    mChatListView.setAdapter(mAdapter);
    mChatListView.setOnRefreshListener(this.onRefresh);
    mChatListView.setOnTouchListener(onTouch);
    // The activity builds the long-press menu for rows (onCreateContextMenu).
    mChatListView.setOnCreateContextMenuListener(this);
  }

  public void startReloadAnim() {
  }

  public void stopReloadAnim() {
  }

  OnTouchListener onTouch = new OnTouchListener() {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      return false;
    }
  };

  OnRefreshListener onRefresh = new OnRefreshListener() {
    @Override
    public void onRefresh() {
      sendGetRecentLocalMsg();
    }
  };

  OnClickListener onClick = new OnClickListener() {
    @Override
    public void onClick(View v) {
      // Identity comparison against the two views this listener was set on.
      if (mReplyView == v) {
    	replyMsg();
      }else if (mLeftButton == v) {
        RenMaiChatActivity.this.finish();
      } 
    }
  };

  protected void replyMsg() {
    Intent intent = new Intent(this, SendMsgActivity.class);
    // Opens the compose screen in reply mode, addressed to this peer.
    intent.putExtra("send_type","reply");
    intent.putExtra("uid",mPeerId);
    startActivity(intent);  
  }

  void sendPrivateMessage() {

  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
    menu.add(0, DELETE_MSG, 0, getString(R.string.delete_msg));
  }

  private static final int DELETE_MSG = 0;

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean ret = false;
    int id = item.getItemId();
    AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo) item.getMenuInfo();
    if (id == DELETE_MSG) {
      // Converts the list position to an adapter index; a long-press on list row 3 deletes adapter
      // item 2.
      int pos = menuInfo.position - 1;
      deleteUserMsg(pos);
      ret = true;
    }

    return ret;
  }

  private void deleteUserMsg(int position) {
    // The message is read on the main thread before the worker starts.
    final UserMessage message = (UserMessage) mAdapter.getItem(position);
    RenMaiApplicataion.showProgressDialog(this, R.string.delete_msg, this
        .getString(R.string.sending_requset));
    new Thread(new Runnable() {
      @Override
      public void run() {
        int ret = 0;
        try {
          // ret stays 0 if the call throws, so only a result of 1 shows the success toast.
          ret = mDataEngine.sendDelMsg(message);         
        } catch (Exception e) {
          UmsLog.error(e);
        }
        if (ret == 1) {
          RenMaiApplicataion
              .popToast(R.string.request_sent, 1000);
        } else {
          RenMaiApplicataion
              .popToast(R.string.request_fail, 1000);
        }
        RenMaiApplicataion.dismissProgresDialog();
      }
    }).start();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Runs each time the screen leaves the foreground, not only when it is closed.
    setCurrentMessagesRead();
  }

  private void setCurrentMessagesRead() {
    // remove notification.
	RenmaiMsgAutoFetch.cancekNotify();    
    List<UserMessage> items = new ArrayList<UserMessage>();
    // Works on a copy of the adapter's messages and collects ids of unread ones only.
    items.addAll(mAdapter.getAllMsgs());
    final List<Long> msgidList = new ArrayList<Long>();
    for (UserMessage item : items) {
      if (!item.isRead()) {
        Long id = Long.valueOf(item.getMessgeID());
        msgidList.add(id);
      }
    }
    // Marked read locally first and redrawn at once; the server call then runs on a worker thread,
    // and its failure is only logged, so the local state stays read.
    mConversation.markMessagesRead(msgidList);
    this.mAdapter.notifyDataSetChanged();

    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          mDataEngine.sendSetMessageRead(msgidList);
        } catch (Exception e) {
          UmsLog.error(e);
        }
      }
    }).start();
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    // Each system-message button stores its adapter position as a tag keyed by its own view id.
    if (id == R.id.sys_left_btn) {
      int pos = (Integer) v.getTag(id);
      final UserMessage message = (UserMessage) mAdapter.getItem(pos);
      String type = message.getMsgType();
      // The left button opens the card screen for SYS_REG_SUC, opens the scan screen for
      // SYS_REG_SUC2, and otherwise sends an agree; the right button always sends a refuse.
      if (UserMessage.SYS_REG_SUC.equals(type)) {
        // open send card activity.
        openSendCard();
      } else if (UserMessage.SYS_REG_SUC2.equals(type)) {
        checkPb();
      } else {
        sendRespondAction(message, true);
      }
    } else if (id == R.id.sys_right_btn) {
      int pos = (Integer) v.getTag(id);
      final UserMessage message = (UserMessage) mAdapter.getItem(pos);
      sendRespondAction(message, false);
    }
  }

  private void checkPb() {
    // open scan pb ativity.
    Intent intent = new Intent(this, RenmaiScanRslActivity.class);
    intent.putExtra("tag", "scanpb");
    startActivity(intent);
  }

  private void openSendCard() {
    Intent intent = new Intent(this, SendCardActivity.class);
    this.startActivity(intent);
  }

  /**
   * Runs on the calling worker thread. It deletes the request message; on agree it also reloads
   * friends, passing the current friend count.
   */
  void agreeExchange(boolean bagree, UserMessage message) {
    try {
      mDataEngine.sendDelMsg(message);
      if (bagree) {
        UserDataManager manager = mDataEngine.getContactDataManager();
        int count = manager.getAllFriendInfos().size();
        mDataEngine.sendGetAllFriends(count);
      }
    } catch (Exception e) {
      UmsLog.error(e);
    }
  }

  // bagree whether to agree or not.
  private void sendRespondAction(final UserMessage message, final boolean bagree) {
    RenMaiApplicataion.showProgressDialog(this, R.string.system_tip, getString(R.string.sending_requset));
    new Thread(new Runnable() {
      @Override
      public void run() {
        String type = message.getMsgType();
        String userPrefix = "uid://";
        List<String> idList = new ArrayList<String>();
        int segement = message.mTextMap.size();
        for (int i=0;i<segement;i++) {
          String uid = message.mLinkMap.get(i);
          if (uid != null) {
             uid = uid.substring(userPrefix.length());
             idList.add(uid);
          }
        }
        int ret = 0;
        // REQ_EXCHANGE uses the first id, REQ_REC the first and second, RECOMMAND the second. Too
        // few ids make get throw, which is caught and leaves ret at 0.
        if (UserMessage.REQ_EXCHANGE.equals(type)) {
          try {
            ret = mDataEngine.sendExchangeAction(bagree, idList.get(0));
            if (ret == 1) {
              agreeExchange(bagree, message);
            }
          } catch (Exception e) {
            UmsLog.error(e);
          }
        } else if (UserMessage.REQ_REC.equals(type)) {
          try {
            ret = mDataEngine.sendRecCardAction(bagree, idList.get(0), idList.get(1));
          } catch (Exception e) {
            UmsLog.error(e);
          }
        } else if (UserMessage.RECOMMAND.equals(type)) {
          try {
            ret = mDataEngine.sendExchangeAction(bagree, idList.get(1));
            if (ret == 1) {
              agreeExchange(bagree, message);
            }
          } catch (Exception e) {
            UmsLog.error(e);
          }
        } else if (UserMessage.SYS_REC.equals(type)) {
        } else {
        }

        if (ret == 1) {
          RenMaiApplicataion
              .popToast(R.string.request_sent, 1000);
        } else {
          RenMaiApplicataion.popToast(R.string.request_fail,
              1000);
        }
        RenMaiApplicataion.dismissProgresDialog();
      }
    }).start();
  }

  protected void popSelect() {
  }

  class MessageListenerImpl implements MessageListener {
	  /**
	   * True only while sendGetAllFriends runs inside notifyMsgAdd.
	   */
	  private boolean mbGetFriend = false;
    @Override
    public void notifyMsgAdd(UserConversation conversation, final Collection<UserMessage> msgs) {
      String cvsUid = conversation.getPeerID();
      // only receive messages for this conversation.
      if (mPeerId.equals(cvsUid)) {
        // An empty batch for this peer only shows the "no more" toast and leaves the list
        // unchanged.
        if (msgs.size() == 0) {
          RenMaiApplicataion.popToast(R.string.nomore_msg,
              2000);
          return;
        }
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            mAdapter.addLaterMsgs(msgs);
            // Scrolls to the newest message 300 ms after the adapter update.
            mChatListView.postDelayed(new Runnable() {
              @Override
              public void run() {
                mChatListView.setSelection(mAdapter.getCount() - 1);
              }
            }, 300);
          }
        });
        
        // This loop runs on the caller's thread, not through mHandler. Messages with peer id 0 are
        // parsed; an accepted REQEX_RSP triggers a full friend reload with count 0.
        for (final UserMessage msg : msgs) {
        	if (!mbGetFriend && msg.getPeerID() == 0) {
        		msg.parseSystemMsg();
        		if (msg.getMsgType().equals(UserMessage.REQEX_RSP)) {
        			boolean bAgree = msg.getAction();
        			if (bAgree) {
        				mbGetFriend = true;
						try {
							mDataEngine.sendGetAllFriends(0);
						} catch (Exception e) {
							UmsLog.error(e);
						}
						mbGetFriend = false;
        			}
        			
        		}          	
        	}        	
        }
      }
    }

    @Override
    public void notifyMsgUpdate(UserConversation conversation, final Collection<UserMessage> msgs) {
      String cvsUid = conversation.getPeerID();
      if (mPeerId.equals(cvsUid)) {
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            // Updated messages are redrawn in place; the adapter's contents are not replaced.
            mAdapter.notifyDataSetChanged();
          }
        });
      }
    }

    @Override
    public void notifyMsgDel(UserConversation conversation, final Collection<UserMessage> msgs) {
      String cvsUid = conversation.getPeerID();
      if (mPeerId.equals(cvsUid)) {
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            // Removals run on the main thread, one message at a time.
            for (UserMessage message : msgs) {
              mAdapter.removeMessage(message);
            }
          }
        });
      }
    }

    @Override
    public void notifyCvsDel(UserConversation conversation) {
    }
  }
}
