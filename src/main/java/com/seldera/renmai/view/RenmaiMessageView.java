package com.seldera.renmai.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.seldera.renmai.R;
import com.seldera.renmai.RenMaiApplicataion;
import com.seldera.renmai.RenMaiChatActivity;
import com.seldera.renmai.SendMsgActivity;
import com.seldera.renmai.data.RenMaiDataEngine;
import com.seldera.renmai.data.RenMaiDataOperator;
import com.seldera.renmai.data.UserConversation;
import com.seldera.renmai.data.UserDataManager;
import com.seldera.renmai.data.UserInfo;
import com.seldera.renmai.data.UserMessage;
import com.seldera.renmai.data.UserMessageManager;
import com.seldera.renmai.util.DialogBuilder;
import com.seldera.renmai.util.Function_Utility;
import com.seldera.renmai.util.SortedList;
import com.seldera.renmai.util.UmsLog;
import com.seldera.renmai.util.Unicode2Pinyin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 消息Tab界面的View类
 *
 */
public class RenmaiMessageView extends AbstractView {

	/**
	 * 消息通知上方新消息按钮
	 */
	ImageButton mNewMsgImb;
	/**
	 * 找联系人输入框
	 */
	EditText mSearchEdit;

	/**
	 * 下方新消息数目显示按钮,小红点提醒
	 */
	Button mBottomUnRead;
	/**
	 * 清除输入框按钮
	 */
	ImageButton mClearBtn;
	/**
	 * 对话列表数据视图
	 */
	ListView mCvsListView;
	/**
	 * 消息对话列表本地数据
	 */
	List<UserConversation> mConversations = new ArrayList<UserConversation>();
	/**
	 * 消息对话Adapter
	 */
	CvsAdapter mCvsAdapter;

	/**
	 * 最近一次刷新时间戳
	 */
	long mLastRefreshTs = 0;
	/**
	 * Menu item id for deleting a conversation from the list's context menu.
	 */
	private static final int DEL_CVS = 101;

	/**
	 * RenMaiDataEngine消息对话数据监听器
	 */
	ConversationListenerImpl mConversationListener = new ConversationListenerImpl();
	/**
	 * RenMaiDataEngine消息数据监听器
	 */
	MesssageListenerImpl mMsgListener = new MesssageListenerImpl();

	/**
	 * 消息更新常用方法
	 */
	Handler mHandler = new Handler();

	RenMaiDataEngine mDataEngine;
	UserMessageManager mUserMessageManager;
	UserDataManager mContactManager;

	/**
	 * 对话Comparator,主要是比较和消息的时间戳.
	 */
	private final Comparator<UserConversation> mComparator = new ComparatorTimeStamp<UserConversation>();

	/**
	 * Orders conversations newest first by the create time of their latest message; conversations
	 * with no latest message sort after all others, and two such conversations compare equal.
	 */
	private static class ComparatorTimeStamp<T> implements Comparator<T> {

		public ComparatorTimeStamp() {
		}

		/**
		 * Both arguments are cast to UserConversation, so using this comparator on any other
		 * element type throws ClassCastException.
		 */
		public int compare(T c1, T c2) {
			UserConversation item1 = (UserConversation) c1;
			UserConversation item2 = (UserConversation) c2;
			UserMessage lastItem1 = item1.getLatestMessage();
			UserMessage lastItem2 = item2.getLatestMessage();
			if (lastItem1 == null && lastItem2 == null)
				return 0;
			else if (lastItem1 == null) {
				return 1;
			} else if (lastItem2 == null) {
				return -1;
			}
			// Times are compared with < and > rather than by subtraction, so large timestamp gaps
			// cannot overflow the int result.
			if (lastItem1.getCreateTime() < lastItem2.getCreateTime()) {
				return 1;
			} else if (lastItem1.getCreateTime() > lastItem2.getCreateTime()) {
				return -1;
			} else {
				return 0;
			}
		}
	}

	/**
	 * 监听输入框内容变化的监听器.
	 */
	TextWatcher mWatch = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (s != null) {
				String queryString = s.toString();
				if (queryString.length() == 0) {
					mClearBtn.setVisibility(View.GONE);
				} else {
					mClearBtn.setVisibility(View.VISIBLE);
				}
				searchUser(queryString);
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};

	View.OnClickListener onclick = new View.OnClickListener() {
		public void onClick(View v) {
			if (v == mNewMsgImb) {
				selectContact();
			}  else if (v == mRefreshButton) {
				getAllMsg();
			} else if (mClearBtn == v) {
				mSearchEdit.setText("");
			} 

		}
	};

	/**
	 * 消息对话列表项点击--打开对话窗口-这里对应聊天窗口
	 */
	AdapterView.OnItemClickListener onListItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			UserConversation conversation = (UserConversation) mCvsAdapter
					.getItem(position);

			String peerid = conversation.getPeerID();
			String nick = conversation.getPeerNickname();

			Intent intent = new Intent(mContext, RenMaiChatActivity.class);
			intent.putExtra("uid", peerid);
			intent.putExtra("user_name", nick);

			mContext.startActivity(intent);
		}
	};
	PullToRefreshListView.OnRefreshListener onRefreshListener = new PullToRefreshListView.OnRefreshListener() {

		@Override
		public void onRefresh() {

			getAllMsg();
		}
	};

	private void getAllMsg() {
		// Clearing the search text first makes the text watcher reset the adapter to the full
		// conversation list.
		mSearchEdit.setText("");
		startReloadAnim();//开始是更新动画
		// The fetch runs on a new thread; only the stop of the reload animation is posted back to
		// the UI thread through mHandler.
		new Thread(new Runnable() {
			public void run() {
				try {
					// Fetches messages newer than the last saved refresh timestamp, then stores
					// the manager's new timestamp so the next pull continues from there.
					mDataEngine.getAllMessage(mLastRefreshTs);
					mLastRefreshTs = mUserMessageManager.getLastRefreshTs();
					RenMaiApplicataion.saveGetAllMsgFreshTs(mLastRefreshTs);//获取所有消息拉取时候的更新时间戳

				} catch (Exception e) {
					UmsLog.error(e);
				}
				// Cleared whether the fetch succeeded or threw, which turns on friend-request
				// handling in notifyMsgAdd.
				RenMaiApplicataion.setLoginTag(false);
				mHandler.post(new Runnable() {

					public void run() {
						Calendar calendar = Calendar.getInstance();
						Date data = calendar.getTime();
						String date = getString(R.string.latest_refresh_time)
								+ data.toLocaleString();
						stopReloadAnim();//停止更新动画
					}
				});
			}
		}).start();
	}

	public RenmaiMessageView(Activity context) {
		super(context);
		
		mDataEngine = RenMaiDataEngine.getRenMaiDataEngine();
		mUserMessageManager = mDataEngine.getUserMessageManager();
		mContactManager = mDataEngine.getContactDataManager();
		mUserMessageManager.setConversationListener(mConversationListener);
		mUserMessageManager.addMessageListeners(mMsgListener);
		
		mLastRefreshTs = RenMaiApplicataion.getLastMsgRefreshTs();

		Collection<UserConversation> cvs = mUserMessageManager
				.getLocalConversations();
		List<UserConversation> cList = new ArrayList<UserConversation>(cvs);
		// The list is wrapped in a SortedList with the time comparator, so add() calls from the
		// listeners place a conversation by its latest message time rather than at the end.
		mConversations = new SortedList<UserConversation>(cList, mComparator);
		initialUI();

		showBottomUnRead();

		getAllMsg();
	}

	public void onFinish() {
		// The manager outlives this view; its listeners go with the view.
		mUserMessageManager.setConversationListener(null);
		mUserMessageManager.removeMessageListener(mMsgListener);
		mCvsAdapter.releaseAllData();
	}

	public void initialUI() {

		mBottomUnRead = (Button) mContext.findViewById(R.id.bottom_unread);

		mContentView = findViewById(R.id.renmai_msg);

		View view = mContentView.findViewById(R.id.cvs_title);
		mRefreshButton = (ImageButton) view.findViewById(R.id.title_left_btn);
		mRefreshButton.setImageResource(R.drawable.reload);
				
				mNewMsgImb = (ImageButton) view.findViewById(R.id.title_right_btn);
				mNewMsgImb.setImageResource(R.drawable.ic_new);

		mRefreshButton.setOnClickListener(onclick);
		mNewMsgImb.setOnClickListener(onclick);

		
		TextView title = (TextView)view.findViewById(R.id.title_text_id);
		title.setText(getString(R.string.renmai_msg));
		
		
		View searchbar = mContentView.findViewById(R.id.search_bar);
		mClearBtn = (ImageButton) searchbar.findViewById(R.id.clear_img);		
		mSearchEdit = (EditText) searchbar.findViewById(R.id.search_edit);
		mClearBtn.setOnClickListener(onclick);
		mSearchEdit.setOnClickListener(onclick);
		mSearchEdit.addTextChangedListener(mWatch);

		mCvsListView = (ListView) mContentView.findViewById(R.id.cvs_list);
		
		mCvsAdapter = new CvsAdapter(mCvsListView, mContext);
		mCvsAdapter.setCvsData(mConversations);
		mCvsListView.setAdapter(mCvsAdapter);
		mCvsListView.setOnCreateContextMenuListener(mContext);
		mCvsListView.setOnItemClickListener(onListItemClick);
	}

	/**
	 * 消息对话数据监听逻辑定义.
	 *
	 */
	class ConversationListenerImpl implements
			RenMaiDataOperator.ConversationListener {
		/**
		 * 新对话加入
		 */
		public void notifyConversationsAdd(
				final Collection<UserConversation> userConversations) {
			// Listener callbacks can come from a worker thread, so list and adapter changes are
			// posted to the UI handler, here with a 50 ms delay.
			mHandler.postDelayed(new Runnable() {
				public void run() {
					for (UserConversation conversation : userConversations) {
						mConversations.add(conversation);
					}
					// The adapter holds its own copy, filtered by the search text.
					searchUser(mSearchEdit.getText().toString());
					showBottomUnRead();
				}
			}, 50);
		}

		/**
		 * 对话删除.
		 */
		public void notifyConversationsDel(Collection<String> peerids) {
		}
	};

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, DEL_CVS, 0, getString(R.string.delete_cvs));
	}

	public void onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		if (item.getItemId() == DEL_CVS) {
			deleteCvs(info.position);
		}
	}

	/**
	 * 删除对话界面
	 * @param position
	 */
	private void deleteCvs(int position) {
		final UserConversation conversation = (UserConversation) mCvsAdapter
				.getItem(position);
		DialogBuilder builder = new DialogBuilder(null, mContext);
		builder.setTitle(R.string.delete_cvs).setMessage(
				R.string.delete_cvs_note);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String speerid = conversation.getPeerID();
						RenMaiApplicataion.showProgressDialog(mContext,
								R.string.delete_cvs,
								getString(R.string.deleting_cvs));
						new Thread(new Runnable() {
							public void run() {
								int ret = 0;
								try {
									// The peer id is kept as a string and parsed here; a parse
									// failure is logged and leaves ret at 0, which shows the
									// delete failure toast.
									long peerid = Long.parseLong(speerid);
									ret = mDataEngine
											.sendCleanConversation(peerid);
								} catch (Exception e) {
									UmsLog.error(e);
								}
								// A return of 0, whether from the engine or after an exception, is
								// treated as failure; the list itself is updated later through the
								// delete listeners.
								if (ret == 0) {
									RenMaiApplicataion.popToast(
											R.string.delete_fail, 2000);
								}
								RenMaiApplicataion.dismissProgresDialog();
							}
						}).start();
					}
				});
		builder.create().show();
	}

	/**
	 * tab切换显示时处理逻辑.
	 */
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
	}

	/**
	 * 用于消息搜索的方法
	 *
	 * @param queryString
	 *            搜索内容
	 */
	protected void searchUser(String queryString) {

		// Only the query is lowered here; the conversation's search field is used as it is
		// returned, except for the two system peers, whose field is built from the localized name
		// plus its pinyin and then lowered.
		String query = queryString.toLowerCase();
		// Starts from a full copy and removes non-matching items, so an empty query leaves every
		// conversation shown.
		List<UserConversation> tempConversations = new ArrayList<UserConversation>(
				mConversations);

		for (UserConversation conversation : mConversations) {
			// An empty query stops the loop on its first pass, before any conversation is checked.
			if (queryString.length() == 0) {
				break;
			}
			String searchFiled = conversation.getSearchField();

			if (conversation.getPeerID().equals("0")) {
				String peername = getString(R.string.system_notify);
				searchFiled = (peername
						+ Unicode2Pinyin.getPinyin(peername)).toLowerCase();
			} else if (conversation.getPeerID().equals("1")) {
				String peername = getString(R.string.exchange_notify);
				searchFiled = (peername
						+ Unicode2Pinyin.getPinyin(peername)).toLowerCase();
			}
			if (searchFiled.indexOf(query) == -1) {
				tempConversations.remove(conversation);
			}
		}
		mCvsAdapter.setCvsData(tempConversations);
	}

	void selectContact() {
		Intent intent = new Intent(mContext, SendMsgActivity.class);
		intent.putExtra("send_type", "new");
		mContext.startActivity(intent);
	}

	void showBottomUnRead() {
		int unread = mUserMessageManager.getTotalUnreadCount();
		if (unread > 0) {
			mBottomUnRead.setVisibility(View.VISIBLE);
			mBottomUnRead.setText("" + unread);
		} else
			mBottomUnRead.setVisibility(View.GONE);
	}

	/**
	 * 消息对话适配器定义.
	 *
	 */
	public class CvsAdapter extends AbstractAdapter {

		List<UserConversation> mConversations = new ArrayList<UserConversation>();

		CvsAdapter(ListView lv, Activity context) {
			super(lv, context);
		}

		public void setCvsData(List<UserConversation> conversations) {

			mConversations.clear();
			mConversations.addAll(conversations);

			notifyDataSetChanged();
		}

		public int getCount() {
			return mConversations.size();
		}

		public Object getItem(int position) {
			return mConversations.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			UserConversation conversation = (UserConversation) getItem(position);
			// A null view is returned when there is no conversation.
			if (conversation == null) {
				return null;
			}
			UserMessage message = conversation.getLatestMessage();

			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.msg_manager_item, null);
				holder.msgDirect = (ImageView) convertView
						.findViewById(R.id.msg_direct);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.msg_author);
				holder.msgTextView = (TextView) convertView
						.findViewById(R.id.msg_content);
				holder.timeStampTextView = (TextView) convertView
						.findViewById(R.id.msg_time);
				holder.unreadBtn = (Button) convertView
						.findViewById(R.id.unread_button);
				holder.avatarView = (ImageView) convertView
						.findViewById(R.id.avatar);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// A conversation with no latest message shows its peer's name alone.
			if (message == null) {
				holder.nameView.setText(conversation.getPeerNickname());
				holder.msgTextView.setText(null);
				holder.timeStampTextView.setText(null);
				holder.unreadBtn.setVisibility(View.GONE);
				holder.msgDirect.setImageDrawable(null);
				holder.avatarView.setTag(null);
				holder.avatarView.setImageBitmap(Function_Utility.getUmaiSys(R.drawable.default_avatar));
				return convertView;
			}

			boolean isSender = message.isSender();
			int unReadCount = conversation.getUnReadNum();

			if (unReadCount <= 0) {
				holder.unreadBtn.setVisibility(View.GONE);
			} else {
				holder.unreadBtn.setText("" + unReadCount);
				holder.unreadBtn.setVisibility(View.VISIBLE);
			}
			String userName = message.getpeerNick();
			if (userName == null) {
				userName = "" + conversation.getPeerID();
			}

			if (isSender) {
				holder.msgDirect.setImageResource(R.drawable.msg_out);
			} else {
				holder.msgDirect.setImageResource(R.drawable.msg_in);
			}

			// The system peers 0 and 1 always get a localized name in place of the nickname or id
			// fallback.
			if (message.getPeerID() == 0) {
				userName = getString(R.string.system_notify);
			} else if (message.getPeerID() == 1) {
				userName = getString(R.string.exchange_notify);
			}

			holder.nameView.setText(userName);
			String msgcontent = message.getMessage();
			if ((message.getPeerID() == 0) || (message.getPeerID() == 1)) {
				msgcontent = message.parseSystemMsg();
			}
			holder.msgTextView.setText(msgcontent);// 显示对话的最后一条消息
			String tString = Function_Utility._getDateTime(message
					.getCreateTime());
			holder.timeStampTextView.setText(tString);

			String link = message.getPeerAvatar();
			if (link == null) {
				UserInfo info = mContactManager.getFriendInfo(message
						.getPeerID());
				if (info != null) {
					link = info.getAvatar();
				}
			}
			String filepath = Function_Utility
					.getUserAvatar(Function_Utility.getAvatarNameFromLink(link));
			// The avatar view is tagged with its file path so that the async loader can find the
			// matching row with findViewWithTag once decoding ends.
			holder.avatarView.setTag(filepath);

			Bitmap bmp = loadUserAvatar(filepath, link);
			// A cached bitmap may already have been recycled by releaseImgData, so it is checked
			// before use and a default image is shown otherwise.
			if ((bmp != null) && !bmp.isRecycled()) {
				holder.avatarView.setImageBitmap(bmp);
			} else {
				if (message.getPeerID() == 0) {
					bmp = Function_Utility.getUmaiSys(R.drawable.umai_sec);
				} else if (message.getPeerID() == 1) {
					bmp = Function_Utility
							.getUmaiSys(R.drawable.umai_exchange);
				} else {
					bmp = Function_Utility
							.getUmaiSys(R.drawable.default_avatar);
				}
				holder.avatarView.setImageBitmap(bmp);
			}
			return convertView;
		}

		class ViewHolder {
			TextView nameView;
			TextView msgTextView;
			TextView timeStampTextView;
			Button unreadBtn;
			ImageView avatarView;
			ImageView msgDirect;
		}

		ImgLoader mUsrAvatarLoader = new ImgLoader() {
			public void setImage(String tag, Bitmap bmp) {
				// The row may have scrolled off or been reused for another path; then no view
				// carries this tag and the bitmap is not set.
				ImageView icv = (ImageView) mListview.findViewWithTag(tag);
				if (icv != null) {
					if (!bmp.isRecycled()) {
						icv.setImageBitmap(bmp);
					}
				}
			}
		};

		/**
		 * Returns a cached bitmap when the file exists and is already decoded; in every other case
		 * it queues a decode or download on the decode handler and returns null, and the result
		 * arrives through mUsrAvatarLoader.
		 */
		private Bitmap loadUserAvatar(String filepath, String link) {
			if (Function_Utility.isFileExists(filepath)) {
				synchronized (mUserAvatarMap) {
					Bitmap bmp = mUserAvatarMap.get(filepath);
					if (bmp != null) {
						return bmp;
					}

					RunGetUserAvatar runGetUserAvatar = new RunGetUserAvatar(
							filepath, link, true, mUsrAvatarLoader);
					mHandlerDecode.post(runGetUserAvatar);
				}
			} else {
				RunGetUserAvatar runGetUserAvatar = new RunGetUserAvatar(
						filepath, link, false, mUsrAvatarLoader);
				mHandlerDecode.post(runGetUserAvatar);
			}
			return null;
		}

		/**
		 * Recycles and removes every cached avatar whose path is not used by a row between the
		 * first and last visible positions, which limits bitmap memory to what is on screen.
		 */
		public void releaseImgData() {
			int istart = getStartPosition();
			int iend = getLastPosition();
			String filename;
			Set<String> usingPath = new HashSet<String>();
			for (int i = istart; (i <= iend) && (i < getCount()); i++) {
				UserConversation item = (UserConversation) getItem(i);
				// A conversation with no latest message shows no avatar to keep.
				if (item.getLatestMessage() == null)
					continue;
				String link = item.getLatestMessage().getPeerAvatar();
				if (link == null) {
					UserInfo info = mContactManager.getFriendInfo(item
							.getLatestMessage().getPeerID());
					if (info != null) {
						link = info.getAvatar();
					}
				}
				if (link != null) {
					filename = Function_Utility.getAvatarNameFromLink(link);
					String avatarPath = Function_Utility
							.getUserAvatar(filename);
					usingPath.add(avatarPath);
				}
			}
			Bitmap bitmap;

			// Paths are collected first and removed after the key loop, because removing from the
			// map during iteration over its key set would throw ConcurrentModificationException.
			Set<String> removePathSet = new HashSet<String>();
			synchronized (mUserAvatarMap) {
				Iterator<String> pathIterator = mUserAvatarMap.keySet()
						.iterator();
				while (pathIterator.hasNext()) {
					boolean busing = false;
					String path = pathIterator.next();
					Iterator<String> usingIterator = usingPath.iterator();
					while (usingIterator.hasNext()) {
						String pathString = usingIterator.next();
						if (pathString.equals(path)) {
							busing = true;
							break;
						}
					}
					if (!busing) {
						bitmap = mUserAvatarMap.get(path);
						if (bitmap != null) {
							removePathSet.add(path);
							bitmap.recycle();
						}
					}
				}
				Iterator<String> rIterator = removePathSet.iterator();
				while (rIterator.hasNext()) {
					String path = rIterator.next();
					mUserAvatarMap.remove(path);
				}
			}
			removePathSet.clear();
			usingPath.clear();
		}
	}

	/**
	 * 消息数据监听逻辑定义.用于接收RenMaiDataEngine推送的消息更新
	 *
	 */
	class MesssageListenerImpl implements RenMaiDataOperator.MessageListener {
		private boolean mbGetFriend = false;

		/**
		 * 新消息的加入.
		 */
		public void notifyMsgAdd(final UserConversation conversation,
				final Collection<UserMessage> msgs) {
			mHandler.postDelayed(new Runnable() {
				public void run() {
					// Removing before re-adding lets the sorted list move the conversation to its
					// new place for its newest message, and keeps it from being listed twice.
					mConversations.remove(conversation);
					mConversations.add(conversation);
					// The adapter gets the list again, filtered by the search text still shown.
					searchUser(mSearchEdit.getText().toString());
					showBottomUnRead();
				}
			}, 50);

			// While the login tag is set, as it is until the first getAllMsg pass finishes, system
			// messages are not scanned for accepted friend requests.
			if (!RenMaiApplicataion.getLoginTag()) {
				for (UserMessage message : msgs) {
					// The flag skips the remaining messages while a friend fetch is running; it is
					// reset right after sendGetAllFriends returns or throws.
					if (mbGetFriend) {
						continue;
					}
					// Peer ids 0 and 1 are the two system senders, the same ones shown as system
					// notify and exchange notify in the list.
					if (((message.getPeerID() == 0) || (message.getPeerID() == 1))) {
						message.parseSystemMsg();
						if (message.getMsgType().equals(UserMessage.REQEX_RSP)) {
							boolean bAgree = message.getAction();
							if (bAgree) {
								mbGetFriend = true;
								try {
									// This call runs on the listener's calling thread, not on the
									// UI handler.
									mDataEngine.sendGetAllFriends(0);
									//每当有处理好友申请的请求的时候，就去云端拉取所有好友。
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

		/**
		 * 消息的更新.
		 */
		public void notifyMsgUpdate(UserConversation conversation,
				Collection<UserMessage> msgs) {
			mHandler.post(new Runnable() {
				public void run() {
					mCvsAdapter.notifyDataSetChanged();
					showBottomUnRead();
				}
			});
		}

		/**
		 * 消息的删除.
		 */
		public void notifyMsgDel(final UserConversation conversation,
				Collection<UserMessage> msgs) {
			mHandler.postDelayed(new Runnable() {
				public void run() {
					// Clears any search filter before the list is rebuilt from the full data.
					mSearchEdit.setText(null);
					// A conversation with no messages left is dropped from the list; otherwise it
					// is re-added so the sorted list places it by its new latest message.
					if (conversation.getUserMessages().size() == 0) {
						mConversations.remove(conversation);
					} else {
						mConversations.remove(conversation);
						mConversations.add(conversation);
					}
					mCvsAdapter.setCvsData(mConversations);
					showBottomUnRead();
				}
			}, 50);
		}

		/**
		 * 对话的删除.
		 */
		public void notifyCvsDel(final UserConversation conversation) {
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mSearchEdit.setText(null);
					mConversations.remove(conversation);
					mCvsAdapter.setCvsData(mConversations);
					showBottomUnRead();
				}
			}, 50);
		}
	}

}
