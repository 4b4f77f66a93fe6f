/*
 * Composes a friend request of one of two kinds named by REQ_TYPE: exchanging cards with
 * mUserInfo, or recommending the user mRecInfo/mRecID to mUserInfo. initialUI reads the extras,
 * fills the title, the info button and a default postscript by replacing the "xxx" placeholder in
 * string resources, then loads the target's avatar. The send button dispatches by type to a
 * background thread that calls the data engine; a result of 1 shows a toast and closes the screen,
 * anything else shows a failure toast and leaves it open. A type matching neither kind leaves the
 * info text null and makes send do nothing.
 */
package com.seldera.renmai;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.seldera.renmai.data.RenMaiDataEngine;
import com.seldera.renmai.data.RenmaiAvatarManager;
import com.seldera.renmai.data.UserInfo;
import com.seldera.renmai.data.UserMessage;
import com.seldera.renmai.util.Function_Utility;
import com.seldera.renmai.util.UmsLog;

public class SendReqMsgActivity extends ParentActivity implements View.OnClickListener {
	/**
	 * Intent extra keys; ispbfriend is read under its own literal key.
	 */
	public static final String REQ_TYPE="req_type";
	public static final String REC_UID="rec_uid";
	public static final String USERINFO="userinfo";
	public static final String USERINFO_REC="rec_info";
	ImageButton mleftButton;
	String typeString;
	
	RenMaiDataEngine mDataEngine=RenMaiDataEngine.getRenMaiDataEngine();

	/**
	 * Id of the recommended user, -1 when the extra is absent, passed to sendRequsetRec.
	 */
	long mRecID;
	
	UserInfo mRecInfo;
	
	Button mInfoButton;
	
	UserInfo mUserInfo;
	
	Button mSendReqButton;
	
	EditText mSendReqText;
	
	ImageButton mAvatarBtn;
	
	String ispbfriend;
	
	/**
	 * Created with the activity on the UI thread; avatar updates and the post-exchange refresh are
	 * posted through it.
	 */
	Handler myHandler=new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.send_req_layout);
		
		initialUI();
		
	}
	
	void initialUI(){
		Intent intent=getIntent();
		typeString=intent.getStringExtra(REQ_TYPE);
		mRecID = intent.getLongExtra(REC_UID, -1);
		ispbfriend =intent.getStringExtra("ispbfriend");
		mUserInfo = (UserInfo) intent.getSerializableExtra(USERINFO);
		mRecInfo = (UserInfo) intent.getSerializableExtra(USERINFO_REC);
		//设置一下放头像的btn
		mAvatarBtn=(ImageButton)findViewById(R.id.contact_avatar);
		//显示请求说明的btn
		mInfoButton = (Button) findViewById(R.id.title_btn);
		mSendReqText=(EditText) findViewById(R.id.req_content);
		//发送申请的btn
		mSendReqButton=(Button) findViewById(R.id.send_req);
		//设置标题
		View title=findViewById(R.id.title_sendreq);
		TextView txtTitle=(TextView) title.findViewById(R.id.title_text_id);
		// Stays null for an unknown type, so the info button shows no text.
		String btnString=null;
		if(UserMessage.REQ_EXCHANGE.equals(typeString)){
			txtTitle.setText(R.string.req_exchange);
			// The "xxx" placeholder in the resource string is replaced by the target's name.
			btnString=getString(R.string.will_send_req_exc).replace("xxx", mUserInfo.getUserName());
			//设置默认的附加消息
			mSendReqText.setText(getString(R.string.ps_req_exc).replace("xxx", RenMaiApplicataion.getUserName()));
		}
		//推荐好友
		else if(UserMessage.REQ_REC.equals(typeString)){
			txtTitle.setText(R.string.rec_user);
			btnString=getString(R.string.will_send_req_rec).replace("xxx", mUserInfo.getUserName());
			//用被推荐人的名字填充默认的附加消息
			mSendReqText.setText(getString(R.string.ps_req_rec).replace("xxx", mRecInfo.getUserName()));
		}
		//按键设置成显示一句“将向xxx发送xx请求”
		mInfoButton.setText(btnString);
		//隐藏标题栏右边的按键
		title.findViewById(R.id.title_right_btn).setVisibility(View.GONE);
		mleftButton=(ImageButton) title.findViewById(R.id.title_left_btn);
		mleftButton.setImageResource(R.drawable.ic_back);
		//设置监听
		mleftButton.setOnClickListener(this);
		mInfoButton.setOnClickListener(this);
		mSendReqButton.setOnClickListener(this);
		setAvatar();
	}
	
	/**
	 * getUserAvatar returns a bitmap at once or null, and may also deliver one later through the
	 * listener; a null mUserInfo leaves the button with its layout image.
	 */
	private void setAvatar(){
		RenmaiAvatarManager manager=RenmaiAvatarManager.getAvatarManager();
		//通过头像管理器来设置
		if(mUserInfo!=null){
			Bitmap bmp=manager.getUserAvatar(mUserInfo, new RenmaiAvatarManager.AvatarDownloadListener(){

				@Override
				public void onAvatarDownLoad(final Bitmap bmp) {
					// The downloaded bitmap is applied through myHandler so the ImageButton is
					// updated on the handler's thread.
					myHandler.post(new Runnable(){
						@Override
						public void run() {
							if(bmp!=null){
								mAvatarBtn.setImageBitmap(bmp);
							}
						}
					});
				}
				
			});
			//已有头像就直接显示
			if(bmp!=null){
				mAvatarBtn.setImageBitmap(bmp);
			}
			//否则先显示默认头像，下载完成后再替换
			else{
				Bitmap defaultavatar=Function_Utility.getUmaiSys(R.drawable.default_avatar);
				mAvatarBtn.setImageBitmap(defaultavatar);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// mInfoButton is registered but has no branch here, so tapping it does nothing.
		if(v==mleftButton){
			finish();
		} else if(v==mSendReqButton){
			sendReqMsg();
		}
		
	}
	
	//发送请求信息
	private void sendReqMsg(){
		//获得附加信息
		final String pscontent =mSendReqText.getText().toString();
		//好友交换操作请求
		if(UserMessage.REQ_EXCHANGE.equals(typeString)){
			// The postscript is sent as typed, including the default text if left unedited.
			sendReqExchange(pscontent);
		}
		//好友推荐操作请求
		else if(UserMessage.REQ_REC.equals(typeString)){
			requsetRecommandTo(pscontent);
		}
	}
	
	//发送好友交换申请
	private void sendReqExchange(final String content){
		RenMaiApplicataion.showProgressDialog(this, R.string.requset_exchange, getString(R.string.sending_requset));
		new Thread(new Runnable(){
			@Override
			public void run() {
				// ret starts at 0, so a thrown exception is reported as a failed request.
				int ret=0;
				try {
					ret = mDataEngine.sendRequsetExchangeCard(mUserInfo.getUserid(), content, ispbfriend);
					//如果申请成功，按需更新好友列表
					if(ret==1){
						//ispbfriend为"1"时重新获取所有好友
						if("1".equals(ispbfriend)){
							int count =mDataEngine.getContactDataManager().getAllFriendInfos().size();
							mDataEngine.sendGetAllFriends(count);
						}
						//刷新一下这个窗口
						// on the UI thread, which alone may touch the views
						myHandler.post(new Runnable(){
							@Override
							public void run() {
								// Re-runs initialUI, which refills the title, texts and avatar
								// from the same intent extras.
								initialUI();
							}
						});
					}
				} catch (Exception e) {
					UmsLog.error(e);
				}
				RenMaiApplicataion.dismissProgresDialog();
				// On success the screen closes; on failure it stays open so the user can send
				// again.
				if(ret==1){
					RenMaiApplicataion.popToast(R.string.request_sent, 1000);
					finish();
				}else{
					RenMaiApplicataion.popToast(R.string.request_fail, 1000);
				}
			}
			
		}).start();
		
	}
	
	//请求好友推荐
	private void requsetRecommandTo(final String pscontent){
		RenMaiApplicataion.showProgressDialog(this, R.string.rec_user, getString(R.string.sending_requset));
		new Thread(new Runnable(){
			
			@Override
			public void run() {
				int ret=0;
				try {
					//把被推荐人和附加消息一起发给对方
					ret=mDataEngine.sendRequsetRec(mUserInfo.getUserid(), mRecID, pscontent);
				} catch (Exception e) {
					UmsLog.error(e);
				}
				RenMaiApplicataion.dismissProgresDialog();
				if(ret==1){
					RenMaiApplicataion.popToast(R.string.request_sent, 1000);
					finish();
				}else{
					RenMaiApplicataion.popToast(R.string.request_fail, 1000);
				}
			}
			
		}).start();
	}
}
