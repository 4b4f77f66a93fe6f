/*
 * Composes a text message in one of four modes named by the SEND_TYPE extra: new, group, reply or
 * feedback. initialUI resolves recipients into infos, either from a uid extra looked up among
 * friends or from a serialized list in a bundle, and sets the title and header; onActivityResult
 * can later replace infos with the contact picker's choice. onResume pops the keyboard in every
 * mode but new, where the user first taps the header to pick recipients. Send either posts
 * feedback on a background thread, or builds, stores and sends one UserMessage per recipient and
 * reports a single toast for the whole batch.
 */
package com.seldera.renmai;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.seldera.renmai.data.RenMaiDataEngine;
import com.seldera.renmai.data.UserInfo;
import com.seldera.renmai.data.UserMessage;
import com.seldera.renmai.data.UserMessageManager;
import com.seldera.renmai.util.UmsLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/*
 * 发送消息类 
 * typestring从intent中读取，分别对应新消息、群发消息、回复消息和意见反馈
 * 如果是新消息，则跳转到一个联系人选择的窗口选择接受消息的人，并且把消息发送出去，
 * 如果是群发消息，由于是通过别的类把用户信息传进来，所以直接提出来人信息列表对象数组，
 * 如果是回复消息，这个需要传进用户id来获取UserInfo
 * 如果是意见反馈，不需要接受消息人信息属性
 */
public class SendMsgActivity extends ParentActivity implements View.OnClickListener {
	/**
	 * Intent extra keys; SEND_TYPE holds one of the four TYPE_ values below, and mTypeString is
	 * compared against them in initialUI, onResume and onClick.
	 */
	public static final String SEND_TYPE = "send_type";
	public static final String USERID = "uid";
	public static final String USERINFO = "userinfo";
	public static final String USERLIST = "userlist";
	public static final String TYPE_NEW = "new";
	public static final String TYPE_GROUP_MSG = "group_msg";
	public static final String TYPE_REPLY = "reply";
	public static final String TYPE_FEEDBACK = "feedback";
	/**
	 * Request code that onActivityResult matches to recognise the contact picker's result.
	 */
	private static final int GET_CHAT_CONTACTS = 1100;
	RenMaiDataEngine mDataEngine = RenMaiDataEngine.getRenMaiDataEngine();
	String mTypeString;
	UserInfo mPeerInfo;
	/**
	 * Recipients that sendMessage loops over; the group bundle and the picker result replace the
	 * list rather than add to it.
	 */
	List<UserInfo> infos=new ArrayList<UserInfo>();
	ImageButton mLeftButton;
	ImageButton mRightButton;
	EditText mSendText;
	TextView mSendHeadText;
	UserMessageManager mUserMessageManager;
	TextView mSendTO;
	View mSendHeadView;
	Handler mHandler=new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.renmai_sendmsg_view);
		mUserMessageManager=mDataEngine.getUserMessageManager();
		initialUI();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		if (mTypeString.equals(TYPE_GROUP_MSG)
				|| mTypeString.equals(TYPE_REPLY) || mTypeString.equals(TYPE_FEEDBACK)) {
			showinput();
		}

	}

	//对界面进行初始化，根据类型设置标题和收信人
	void initialUI() {
		Intent intent = getIntent();
		mTypeString = intent.getStringExtra(SEND_TYPE);
		String peerid=intent.getStringExtra(USERID);
		//假如传进来了用户id，而且是字符串
		if(peerid!=null && peerid.length()!=0){
			// Long.parseLong throws NumberFormatException on a non-numeric id; the check above
			// only rules out null and empty.
			long id=Long.parseLong(peerid);
			mPeerInfo=mDataEngine.getContactDataManager().getFriendInfo(id);
			// An id that is not a friend shows a toast and closes the screen, and the return skips
			// all view setup.
			if(mPeerInfo==null){
				RenMaiApplicataion.popToast(R.string.not_friend, 2000);
				finish();
				return;
			}else{
				// The uid extra is the only place mPeerInfo and infos are filled for reply mode.
				infos.add(mPeerInfo);
			}
		}
		mSendHeadView = findViewById(R.id.sendmsg_header);
		mSendTO = (TextView) findViewById(R.id.send_to);
		mSendHeadText = (TextView) mSendHeadView
				.findViewById(R.id.sendmsg_info);
		mSendText = (EditText) findViewById(R.id.msg_input);
		mSendText.setOnClickListener(this);
		//这个view就是屏幕最上面的标题栏
		View title = findViewById(R.id.sendmsg_title);
		TextView text = (TextView) title.findViewById(R.id.title_text_id);
		//新消息，显示“点击选择”
		if (mTypeString.equals(TYPE_NEW)) {
			text.setText(R.string.new_msg);
			mSendHeadText.setText(R.string.click_select);
			//群发消息传递了一个列表的UserInfo，直接在本窗口显示收信人
		} else if (mTypeString.equals(TYPE_GROUP_MSG)) {
			//设置一下title
			text.setText(R.string.new_msg);
			Bundle bundle = intent.getBundleExtra(USERINFO);
			//获得传进来的UserInfo列表，标记为userlist
			infos = (List<UserInfo>) bundle.getSerializable(USERLIST);
			//假如不是一个，就把所有用户名用逗号连起来显示
			if (infos.size()!=1) {
				// Users A and B give "A,B," with a trailing comma; an empty list lands here too
				// and shows an empty string.
				String to="";
				for (UserInfo info:infos) {
					to+=info.getUserName()+",";
				}
				mSendHeadText.setText(to);
			} else {
				//假如只有一个，就直接显示这个用户
				mPeerInfo = infos.get(0);
				mSendHeadText.setText(mPeerInfo.getUserName());
			}
		} else if (mTypeString.equals(TYPE_REPLY)) {
			text.setText(R.string.reply_msg);
			// The recipient of a reply is fixed, so the header is disabled.
			mSendHeadView.setEnabled(false);
			mSendHeadView.setClickable(false);
			mSendHeadText.setText(mPeerInfo.getUserName());
			reSizeHeadText();
		} else if (mTypeString.equals(TYPE_FEEDBACK)) {
			text.setText(R.string.feedback);
			mSendText.setHint(R.string.feedback_hint);
			// Feedback has no recipient, so the header row is hidden.
			mSendHeadView.setVisibility(View.GONE);
			
		}
		//获得两个btn，左边是回退，右边是发送信息
		mLeftButton = (ImageButton) title.findViewById(R.id.title_left_btn);
		mLeftButton.setImageResource(R.drawable.ic_back);
		mRightButton = (ImageButton) title.findViewById(R.id.title_right_btn);
		mRightButton.setImageResource(R.drawable.ic_send);
		mLeftButton.setOnClickListener(this);
		mRightButton.setOnClickListener(this);
		mSendHeadView.setOnClickListener(this);
	}
	//显示输入信息的软键盘
	private void showinput(){
		  // The 100 ms delay lets the window take focus before the keyboard is toggled; toggling
		  // means a keyboard already shown would be hidden.
		  // The timer is cancelled once its one task ran, so no timer thread outlives it.
		  final Timer timer = new Timer(); 
		  timer.schedule(new TimerTask() 
		  { 
		   public void run() 
		   { 
			   InputMethodManager inputManager = 
					     (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); 
			   inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS); 
			   timer.cancel();
		   } 
		  }, 100);
	}
	/**
	 * Left-aligns the header name with 5 px of padding, used for replies and after a pick.
	 */
	private void reSizeHeadText() {
		mSendHeadText.setPadding(5, 0, 0, 0);
		mSendHeadText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
	}

	@Override
	public void onClick(View v) {
		//假如点击了后退，就直接结束
		if (v == mLeftButton) {
			finish();
		} 
		//假如点击了发送，就是发送操作，都发送完了就结束
		else if (v == mRightButton) {
			// Feedback skips the recipient check that sendMessage makes.
			if (mTypeString.equals(TYPE_FEEDBACK)) {
				sendFeedBack();
			} else {
				sendMessage();
			}
			//如果是选择信息对象的话，就是跳转窗口
		} else if (v == mSendHeadView) {
			selectContacts();
			//假如点击了信息输入框，就让hint到null
		} else if(mSendText==v){
			mSendText.setHint(null);
		}

	}
	//发送反馈
	private void sendFeedBack(){
		// Empty text only shows a toast; otherwise the sent toast shows and the screen closes at
		// once while the send runs on its own thread, so a failure is only logged.
		final String content=mSendText.getText().toString();
		if(content.length()==0){
			RenMaiApplicataion.popToast(R.string.empty_input,1000);
		} else {
			RenMaiApplicataion.popToast(R.string.feedback_sent,1000);
			new Thread(new Runnable(){
				
				@Override
				public void run() {
					try {
						mDataEngine.sendFeedBack(content);
					} catch (Exception e) {
						UmsLog.error(e);
					}
				}
				
			}).start();
			finish();
		}
	}
	//跳转到联系人选择窗口，选择结果在onActivityResult()中处理
	private void selectContacts() {
		Intent intent=new Intent(this, RenmaiSelectCtActivity.class);
		// The picker must return RESULT_OK with a USERINFO bundle holding a USERLIST list for
		// onActivityResult to read it.
		intent.putExtra("type", "sel_receiver");
		startActivityForResult(intent, GET_CHAT_CONTACTS);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		// A cancelled or unrelated result leaves infos and the header as they were.
		if(GET_CHAT_CONTACTS==requestCode && resultCode==RESULT_OK){
			Bundle bundle = data.getBundleExtra(USERINFO);
			//选择联系人窗口返回的UserInfo列表
			infos = (List<UserInfo>) bundle.getSerializable(USERLIST);
			if (infos.size()!=1) {
				String to="";
				for (UserInfo info:infos) {
					to+=info.getUserName()+",";
				}
				mSendHeadText.setText(to);
			} else {
				mPeerInfo = infos.get(0);
				mSendHeadText.setText(mPeerInfo.getUserName());
			}
			reSizeHeadText();
		}
	}

	//发送消息
	private void sendMessage() {
		// Recipients are checked before the text, so with neither the toast names the missing
		// recipients.
		if (infos.size()==0) {
			RenMaiApplicataion.popToast(R.string.select_none,1000);
		} else {
			final String content=mSendText.getText().toString();
			if(content.length()==0){
				RenMaiApplicataion.popToast(R.string.empty_input,1000);
			}
			else{
				RenMaiApplicataion.showProgressDialog(this, -1, getString(R.string.sending_msg));
				// The sender id is read on the UI thread and parsed once per message inside the
				// loop.
				final String uid=RenMaiApplicataion.getUserid();
				//新建线程
				new Thread(new Runnable(){
					
					@Override
					public void run() {
						// current++ gives each message a distinct create time: three recipients at
						// time t get t, t+1 and t+2.
						long current=System.currentTimeMillis();
						int ret=1;
						//遍历所有的收信人，发送给各个对象
						for(UserInfo info:infos){
							//创建消息对象
							UserMessage msg=new UserMessage(Long.parseLong(uid));
							msg.setCreateTime(current++);
							msg.setMessageBody(content);
							msg.setPeerid(info.getUserid());
							msg.setPeernick(info.getNickName());
							msg.setRead(true);
							msg.setIsSender(true);
							//提交到消息管理器储存
							mUserMessageManager.saveTempMessage(msg);
							//发送消息，使用消息发送接口
							try {
								// Any return other than 1 counts as a failure, just like an
								// exception.
								if (mDataEngine.sendPrivateMsg(msg) != 1)
									ret = 0;
							} catch (Exception e) {
								UmsLog.error(e);
								ret = 0;
							}
						}
						RenMaiApplicataion.dismissProgresDialog();
						// ret stays 1 only if every recipient's send succeeded, so one failed or
						// thrown send reports the whole send as failed.
						if(ret==1){
							RenMaiApplicataion.popToast(R.string.message_sent,1000);
						} else {
							RenMaiApplicataion.popToast(R.string.message_sentfail,1000);
						}
						// The screen closes whether or not the sends succeeded.
						finish();
					}
					
				}).start();
				
			}
		}
	}
	
}
