/*
 * Lets the user send their own card to phone numbers typed in rows or picked from local contacts,
 * with an editable note attached. onCreate registers mRspSendCard with the shared data engine,
 * builds the views, then applies the intent extras. A send goes through popAskSend, which checks
 * that the profile is complete, collects unique non-empty numbers from the rows in mPblist and
 * hands them to sendCardInfo. That request runs on a worker thread, and the engine answers through
 * notifySendCard, which posts to the main thread and texts any returned numbers through
 * sendCardWithSMS. The note is stored with company and name swapped for tokens and filled back in
 * when the screen opens.
 */
package com.seldera.renmai;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TableRow;
import android.widget.TextView;

import com.seldera.renmai.data.LocalContact;
import com.seldera.renmai.data.RenMaiDataEngine;
import com.seldera.renmai.data.RenMaiDataOperator.ResponseSendCard;
import com.seldera.renmai.data.UserInfo;
import com.seldera.renmai.util.DialogBuilder;
import com.seldera.renmai.util.UmsLog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SendCardActivity extends ParentActivity implements OnClickListener, OnFocusChangeListener {
	ImageButton mLeftButton;
	/**
	 * mbEditActive records whether the note is editable, and onClick flips it. mbIsRsl holds the
	 * "frompbook" extra and switches the screen to invitation mode.
	 */
	boolean mbEditActive,mbIsRsl;
	Button mPickButton,mAddButton,mSendBtn;
	TextView mBtnText;
	EditText mPsText,mAddPhoneEdit;
	Button mHintView;
	Button mMaskButton,mMaskBottomButton;
	Button mHintViewBottom;
	View mEditPsView;
	LinearLayout mPblist;
	
	/**
	 * Request code that onActivityResult matches against the result from LocalContactPick.
	 */
	private final static int PICK_PHONE=10;
	TableRow mSend;
	
	UserInfo info;
	
	/**
	 * Set in onDestroy so that an engine reply arriving after the screen closes is ignored.
	 */
	boolean mbClose=false;
	
	/**
	 * Numbers from the most recent sendCardInfo call; notifySendCard compares their count with the
	 * count it gets back.
	 */
	Set<String> mLocalSet;
	/**
	 * Intent extra read by addIntentData to prefill the phone field.
	 */
	public static final String PHONE_NUM="phone_num";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.send_card_view);
		
		// mRspSendCard is a field initializer, so it already exists here; registering it is how
		// the engine reaches notifySendCard.
		mDataEngine.getContactDataManager().setResponseCard(mRspSendCard);
		
		initialView();
		
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// Runs after initialView because it uses mAddPhoneEdit, mSend, mPblist and mSendBtn, which
		// are assigned there.
		addIntentData();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mbClose=true;
		// The data engine outlives the screen, so it lets go of the callback and the screen with it.
		mDataEngine.getContactDataManager().setResponseCard(null);
	}
	
	/**
	 * In invitation mode it hides the send row and the phone list, retitles the screen and
	 * replaces the note loaded by initialView with the invitation sample. The 160 bottom margin is
	 * in raw pixels, not scaled by density.
	 */
	private void addIntentData(){
		Intent data=getIntent();
		String phone=data.getStringExtra(PHONE_NUM);
		mbIsRsl=data.getBooleanExtra("frompbook", false);
		if(phone!=null){
			mAddPhoneEdit.setText(phone);
		}
		if(mbIsRsl){
			mSend.setVisibility(View.GONE);
			mPblist.setVisibility(View.GONE);
			View view=findViewById(R.id.title_sendcard);
			TextView text=(TextView)view.findViewById(R.id.title_text_id);
			text.setText(R.string.send_invitation);
			LayoutParams params=new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			params.bottomMargin=160;
			mSendBtn.setLayoutParams(params);
			
			String ps=getString(R.string.sample_invitation);
			ps=ps.replace("!@#$yyy!@#$", RenMaiApplicataion.getUserName());
			mPsText.setText(ps);
		}
		
	}
	void initialView(){
		View view=findViewById(R.id.title_sendcard);
		TextView text=(TextView)view.findViewById(R.id.title_text_id);
		text.setText(R.string.send_card);
		view.findViewById(R.id.title_right_btn).setVisibility(View.GONE);
		mLeftButton=(ImageButton)view.findViewById(R.id.title_left_btn);
		mLeftButton.setImageResource(R.drawable.ic_back);
		mLeftButton.setOnClickListener(this);
		
		mPickButton=(Button)findViewById(R.id.pick_pb);
		
		mPickButton.setOnClickListener(this);
		
		
		mPsText=(EditText)findViewById(R.id.ps_content);
		
		mHintView=(Button)findViewById(R.id.send_hint);
		mMaskButton=(Button)findViewById(R.id.pick_mask);
		mHintViewBottom=(Button)findViewById(R.id.send_hint_b);
		mMaskBottomButton=(Button)findViewById(R.id.send_mask);

		// The note saved by activePsText comes back; the sample stands in until one is saved.
		String ps=RenMaiApplicataion.get_ps();
		if(ps==null)
			ps=getString(R.string.sample_ps);
		// The stored note keeps tokens, so it follows later profile changes: a saved "from
		// !@#$xxx!@#$" shows as "from Blue Co" once the company is "Blue Co".
		ps=ps.replace("!@#$xxx!@#$", RenMaiApplicataion.getUserInfo().getCompany());
		ps=ps.replace("!@#$yyy!@#$", RenMaiApplicataion.getUserName());
		mPsText.setText(ps);
		
		mEditPsView=findViewById(R.id.edit_ps_view);
		mEditPsView.setOnClickListener(this);		
		mBtnText=(TextView)findViewById(R.id.text_edit);
		// The false branch saves the note back at once, and it needs mBtnText set just above. It
		// never touches mAddPhoneEdit, which is only assigned further down.
		activePsText(false);		
		// The add hint shows only on the first login after registration and only while its stored
		// flag is still set. Otherwise showHintView(false) clears the flag.
		if(RenMaiApplicataion.isFirstRegLogin()){
			showHintView(RenMaiApplicataion.get_showAddHint());
		}
		else{
			showHintView(false);
		}
		
		mPblist=(LinearLayout)findViewById(R.id.add_contact);
		
		mAddPhoneEdit=(EditText)findViewById(R.id.edit_phone);
		mAddPhoneEdit.setOnClickListener(this);
		
		mAddButton=(Button)findViewById(R.id.add_phonenum);
		mAddButton.setOnClickListener(this);
		
		mSendBtn=(Button)findViewById(R.id.send_card);
		mSendBtn.setText(R.string.send_my_card);
		mSendBtn.setOnClickListener(this);
		
		mSend=(TableRow)findViewById(R.id.send_to_pb);
		info=RenMaiApplicataion.getUserInfo();
		// finish only schedules the close, so the rest of onCreate, including addIntentData, still
		// runs.
		if(info.u_name.equals("")){
			RenMaiApplicataion.popToast(R.string.complete_first, 1000);
			finish();
		}
	}
	/**
	 * Turns note editing on or off. Turning it off stores the note in token form, so each press of
	 * the edit/save view that ends editing saves.
	 */
	void activePsText(boolean bactive){
		mbEditActive=bactive;
		mPsText.setEnabled(bactive);
		mPsText.setFocusable(bactive);
		mPsText.setFocusableInTouchMode(bactive);
		mPsText.setClickable(bactive);
		if(bactive){	
			mAddPhoneEdit.clearFocus();
			mPsText.requestFocus();
			//打开光标
			mPsText.setCursorVisible(true);		
			mBtnText.setText(R.string.save_ps);
			// Puts the cursor after the last character, so typing continues the note.
			mPsText.setSelection(mPsText.getText().length());
			
		}
		else{
			mBtnText.setText(R.string.edit_ps);
			
	   		if(!"".equals(RenMaiApplicataion.getUserName())){
	   			// store the note with company and name turned back into placeholders
	   			String ps = mPsText.getText().toString();
	   			// Company is replaced before name, so a name that appears inside the company text
	   			// is already covered by the company token.
	   			// An empty company has no text to turn back, and replacing "" would put the token
	   			// between every character.
	   			String company=RenMaiApplicataion.getUserInfo().getCompany();
	   			if(!TextUtils.isEmpty(company))
	   				ps=ps.replace(company, "!@#$xxx!@#$");
				ps=ps.replace(RenMaiApplicataion.getUserName(), "!@#$yyy!@#$");
				RenMaiApplicataion.save_ps(ps);
	   		}

		}
	}
	
	@Override
	public void onClick(View v) {
		// Fixed views are matched by identity. Pick buttons are matched by id because every added
		// row's pick button reuses R.id.pick_pb.
		int id=v.getId();
		if(mLeftButton==v){
			finish();
		}
		else if(mEditPsView==v){
			activePsText(!mbEditActive);
		}
		else if(v==mSendBtn){
			popAskSend();
		}
		else if(mAddPhoneEdit==v){
			
		}
		else if(id==R.id.pick_pb){
			showHintView(false);
			try{
				// Devices older than ECLAIR_MR1 get an error toast instead of the contact picker.
				if(Build.VERSION.SDK_INT<Build.VERSION_CODES.ECLAIR_MR1){
					RenMaiApplicataion.popToast(R.string.scan_pb_err, 2000);
				}
				else{
					pickPhone();
				}

				}
				catch(Exception e){
					UmsLog.error(e);
				}
		}
		else if(v==mAddButton){
			addPhoneRow("");
		}
		else{
			// remove button of a phone row
			TableRow row=(TableRow)v.getTag();
			if(row!=null){
				mPblist.removeView(row);
			}
		}
		
		
	}
	/**
	 * Hiding also stores the flag as false, so the hint does not come back on later visits.
	 * Showing leaves the flag alone.
	 */
	private void showHintView(boolean bshow){
		mHintView.setVisibility(bshow ? View.VISIBLE : View.GONE);
		mMaskButton.setVisibility(bshow ? View.VISIBLE : View.GONE);
		if(!bshow){
			RenMaiApplicataion.set_showAddHint(bshow);
		}
	}
	/**
	 * Outside the first login after registration, both views stay hidden and the stored flag is
	 * left unchanged.
	 */
	void showHintBottom(boolean bshow){
		if(RenMaiApplicataion.isFirstRegLogin()){
			mHintViewBottom.setVisibility(bshow ? View.VISIBLE : View.GONE);
			mMaskBottomButton.setVisibility(bshow ? View.VISIBLE : View.GONE);	
			if(!bshow){
				RenMaiApplicataion.set_showSendHintB(bshow);
			}
		}
		else{
			mHintViewBottom.setVisibility(View.GONE);
			mMaskBottomButton.setVisibility(View.GONE);	
		}		
	}

	private void pickPhone() {// 从本地加载联系人
		Intent intent = null;
			intent=new Intent(this,LocalContactPick.class);
			startActivityForResult(intent, PICK_PHONE);
	}
	
	/**
	 * Each row holds, in order, a remove button, the number field at child index 1 and a pick
	 * button. isPhoneAlreadyExist, getEmptyEditText and popAskSend all read index 1.
	 */
	private void addPhoneRow(String phone){
		TableRow row=new TableRow(this);
		LayoutParams params=new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		params.gravity=Gravity.CENTER_HORIZONTAL;
		row.setLayoutParams(params);
		Button minuview=new Button(this);
		minuview.setBackgroundResource(R.drawable.ic_remove);
		TableRow.LayoutParams paramsL=new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		paramsL.weight=0;
		paramsL.gravity=Gravity.CENTER;
		minuview.setLayoutParams(paramsL);
		row.addView(minuview);
		
		EditText editText=new EditText(this);
		editText.setSingleLine(true);
		editText.setText(phone);
		editText.setHint(R.string.phone_input_hint);
		editText.setInputType(InputType.TYPE_CLASS_PHONE);
		TableRow.LayoutParams eparams=new TableRow.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		eparams.gravity=Gravity.CENTER;
		// Margins scale with density: 5 units become 10 px at density 2.0, and the int cast
		// truncates fractions.
		eparams.rightMargin=(int)(5*getResources().getDisplayMetrics().density);
		eparams.topMargin=(int)(3*getResources().getDisplayMetrics().density);
		eparams.weight=1;
		editText.setLayoutParams(eparams);
		row.addView(editText);
		
		Button pickpb=new Button(this);
		pickpb.setId(R.id.pick_pb);
		pickpb.setBackgroundResource(R.drawable.ic_pickpb);	
		TableRow.LayoutParams paramsR=new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		paramsR.weight=0;
		paramsR.gravity=Gravity.CENTER;
		pickpb.setLayoutParams(paramsR);
		row.addView(pickpb);
		
		

		
		mPblist.addView(row);
		// The row tag is what lets onClick's last branch find and remove the row.
		minuview.setTag(row);
		minuview.setOnClickListener(this);
		pickpb.setOnClickListener(this);

		
	}
	/**
	 * Compares exact field text, so the same number typed with a space or a prefix counts as
	 * different.
	 */
	private boolean isPhoneAlreadyExist(String phone) {
		boolean bIs=false;
		int count=mPblist.getChildCount();
		for(int i=0;i<count;i++){
			TableRow view=(TableRow)mPblist.getChildAt(i);
			EditText text=(EditText)view.getChildAt(1);
			String pbString=text.getText().toString();
			if(phone.equals(pbString)){
				return true;
			}
		}
		return bIs;
	}
	/**
	 * Returns the first row field that is still empty, or null when every row has text, in which
	 * case the caller adds a row.
	 */
	private EditText getEmptyEditText(){
		int count=mPblist.getChildCount();
		for(int i=0;i<count;i++){
			TableRow view=(TableRow)mPblist.getChildAt(i);
			EditText text=(EditText)view.getChildAt(1);
			String pbString=text.getText().toString();
			if(pbString==null || pbString.length()==0){
				return text;
			}
		}
		return null;
	}
	
	/**
	 * An incomplete profile sends the user to the card editor instead. The HashSet drops repeats,
	 * so two rows holding the same number give one send. Empty rows are skipped, and nothing is
	 * sent if all rows are empty.
	 */
	void popAskSend(){
		if (isAll()) {
			int count=mPblist.getChildCount();
			final Set<String> phoneset=new HashSet<String>();
			for(int i=0;i<count;i++){
				TableRow view=(TableRow)mPblist.getChildAt(i);
				EditText text=(EditText)view.getChildAt(1);
				String pbString=text.getText().toString();
				if(pbString!=null && pbString.length()>0){
					phoneset.add(pbString);
				}
				UmsLog.info("pb", pbString);
			}
			if(phoneset.size()==0){
				RenMaiApplicataion.popToast(R.string.phone_input_hint, 2000);
				return;
			}
			// Clears the bottom hint and its stored flag before the request starts.
			showHintBottom(false);
			sendCardInfo(phoneset);
		
		} else{
			editMyCard();
		}
	}
	/**
	 * Asks before texting; the cancel button has no listener, so it only closes the dialog.
	 */
	void popAskSendSms(final Set<String> phoneset){
			DialogBuilder builder = new DialogBuilder(null, this);
			builder.setTitle(R.string.send_card);
			builder.setMessage(R.string.send_card_note);
			builder.setNegativeButton(R.string.cancel,
					null);
			builder.setPositiveButton(R.string.continue_send,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {							
							sendCardWithSMS(phoneset);
						}
					});
			builder.create().show();
	}
	RenMaiDataEngine mDataEngine=RenMaiDataEngine.getRenMaiDataEngine();
	/**
	 * Created during construction on the main thread, so posted runnables run there and can touch
	 * views.
	 */
	Handler mHandler=new Handler();
	ResponseSendCard mRspSendCard=new ResponseSendCard(){

		@Override
		public void notifySendCard(final Set<String> phoneSet) {
			if(mbClose){
				return;
			}
			RenMaiApplicataion.dismissProgresDialog();
			mHandler.post(new Runnable(){
				public void run() {
					
					if(phoneSet.size()>0){			
				
						if(mLocalSet.size()!=phoneSet.size()){
							RenMaiApplicataion.popToast(R.string.send_cards_ok, 2000);
						}
						sendCardWithSMS(phoneSet);
					}
					else{
						if(mLocalSet.size()==1){
							String note=getString(R.string.send_card_ok);
							for(String phone:mLocalSet){
								note=note.replace("xxx", phone);
							}
							RenMaiApplicataion.popToast(note, 2000);
						}
						else{
							RenMaiApplicataion.popToast(R.string.send_cards_ok, 2000);
						}
					}
				}
			});
		}
		
	};
	/**
	 * The note is read here on the calling thread before the worker starts. A result of 0,
	 * including one left by an exception, closes the progress dialog with a failure toast; any
	 * other result keeps the dialog open until notifySendCard dismisses it.
	 */
	private void sendCardInfo(final Set<String> phoneset){	
		RenMaiApplicataion.showProgressDialog(SendCardActivity.this, 
				R.string.send_card, getString(R.string.sending_card));			
		mLocalSet=phoneset;
		final String content=mPsText.getText().toString();
		new Thread(new Runnable(){

			@Override
			public void run() {
				int ret=0;
				try{
					ret=mDataEngine.sendCardToContact(phoneset, content);
				}catch(Exception e){
					UmsLog.error(e);
				}
				if(ret==0){
					RenMaiApplicataion.popToast(R.string.request_fail, 1000);
					RenMaiApplicataion.dismissProgresDialog();
				}
			}
			
		}).start();
		
	}
	
	/**
	 * Drops a leading note header, appends the card text, a link and the user id, and splits long
	 * text into parts with divideMessage. An exception stops the loop, so later numbers are not
	 * texted.
	 */
	void sendCardWithSMS(Set<String> phoneSet){
		
		String content=mPsText.getText().toString();
		String headerString=getString(R.string.ps);
		if(content.startsWith(headerString)){
			// When startsWith holds, indexOf returns 0, so pos is just the header length; a
			// 3-character header gives substring(3).
			int pos=content.indexOf(headerString)+headerString.length();
			content=content.substring(pos);
		}
		
		content+=RenMaiApplicataion.getInstance().getString(R.string.my_card_info)
		+"http://card-service.example"+"/c?i="
		+RenMaiApplicataion.getUserid();
		SmsManager smsManager=SmsManager.getDefault();
		try{
			
			for(String phone:phoneSet){
				smsManager.sendMultipartTextMessage(phone, null, SmsManager.getDefault().divideMessage(content), null, null);
			}

		}catch(Exception e){
			UmsLog.error(e);
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful picker results are handled. The bottom hint appears when at least one
		// contact came back and its flag is still set. Numbers already in a row are skipped;
		// others fill the first empty row or get a new one.
		if(resultCode==RESULT_OK && requestCode==PICK_PHONE){
			Bundle bundle=data.getBundleExtra("users");
			List<LocalContact> listContact=(List<LocalContact>)bundle.getSerializable("localcontacts");
			if(listContact.size()>0 
					&& RenMaiApplicataion.get_show_sendHintB()){
				showHintBottom(true);
			}
			for(final LocalContact cont:listContact){
				String phone=cont.mPhone;
				if(isPhoneAlreadyExist(phone)){
					continue;
				}
				EditText editText=getEmptyEditText();
				if(editText!=null){
					editText.setText(phone);
				}
				else{
					addPhoneRow(phone);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	}
	/**
	 * 检测信息是否全部
	 */
	public boolean isAll() {
		
		UserInfo info=RenMaiApplicataion.getUserInfo();
		if(isNecessaryFieldEmpty(info.u_name, info.u_mobile, info.u_company, info.u_position, info.u_address)){
			RenMaiApplicataion.popToast(R.string.necessary_field_empty, 1000);
			return false;
		}
		return true;
	}

	/**
	 *判断名片必要信息是否为空
	 */
	public boolean isNecessaryFieldEmpty(String name,String mobile,String company,String position,String address){
		
		String uname=name.replaceAll("(^[ |　]*|[ |　]*$)", "");
		String umobile=mobile.replaceAll("(^[ |　]*|[ |　]*$)", "");
		String uCompany=company.replaceAll("(^[ |　]*|[ |　]*$)", "");
		String uPosition=position.replaceAll("(^[ |　]*|[ |　]*$)", "");
		String uAddress=address.replaceAll("(^[ |　]*|[ |　]*$)", "");
		if( uname.length()==0 || umobile.length()==0 
				|| uCompany.length()==0 || uPosition.length()==0
				|| uAddress.length()==0){
			return true;
		}
		
		return false;
	}
	
	/**
	 * Opens the card editor without waiting for a result, so the user must press send again after
	 * saving.
	 */
	protected void editMyCard(){	

		Intent intent = new Intent(this, RenmaiEditCard.class);	
		startActivity(intent);
	}
	
}
