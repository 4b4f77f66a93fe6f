/*
 * Builds the extension home screen: a search row, option rows for a second-degree search,
 * phone-book scan, fresh entries, a find-electric screen and pre-registration, plus a hidden Weibo
 * row. One shared click listener sends each view to a method that starts another activity, passing
 * what it needs in intent extras. RenmaiSearchRslActivity gets an int "tag" (0 search, 1
 * second-degree, 2 fresh), and RenmaiScanRslActivity gets a string "tag". The spinner and second
 * search row feed searchFriends2 through mSearchType, but that row is hidden.
 */
package com.seldera.renmai.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.seldera.renmai.FindElectric;
import com.seldera.renmai.R;
import com.seldera.renmai.RenMaiApplicataion;
import com.seldera.renmai.RenmaiEditCard;
import com.seldera.renmai.RenmaiScanRslActivity;
import com.seldera.renmai.RenmaiSearchRslActivity;
import com.seldera.renmai.bindweibo.WeiboManager;
import com.seldera.renmai.util.Function_Utility;
import com.seldera.renmai.util.UmsLog;

public class RenmaiExtendMainView extends AbstractView {

	View mCheckSecond;
	View mCheckPb;
	View mCheckWeibo;
	View mCheckfresh;
	Button mSearchButton2;
	EditText mSearchText;
	EditText mSearchText2;
	TextView mTitleView;
	ImageButton mLeftButton;
	View mSearchView;
	View mSearchView2;
	Spinner mSelectSpinner;
	Button mSearchButton;
	View mFindElectric;
	View mPreRegister;
	/**
	 * Extra keys: PHONE_NUM carries the saved registration number, and PRE_REG marks the edit-card
	 * screen as opened for pre-registration.
	 */
	public static final String PHONE_NUM = "phone_number";
	public static final String PRE_REG = "pre_register";
	
	public RenmaiExtendMainView(Activity context) {
		super(context);
		initialUI();
	}

	@Override
	public void initialUI() {
		mContentView = findViewById(R.id.extend_main);
		View titleView = mContentView.findViewById(R.id.extend_title);
		mTitleView = (TextView) titleView.findViewById(R.id.title_text_id);
		mTitleView.setText(R.string.renmai_extend);
		titleView.findViewById(R.id.title_right_btn).setVisibility(View.GONE);
		mLeftButton = (ImageButton) titleView.findViewById(R.id.title_left_btn);
		mLeftButton.setImageResource(R.drawable.ic_back);
		// The title's left button is hidden, and the click listener has no branch for it.
		mLeftButton.setVisibility(View.INVISIBLE);

		mSearchView = mContentView.findViewById(R.id.search_line);
		mSearchText = (EditText) mSearchView.findViewById(R.id.search_edit);
		mSearchButton = (Button) mSearchView.findViewById(R.id.search_btn);
		mSearchButton.setVisibility(View.VISIBLE);
		
		mSearchText.setHint(R.string.search_hint);
		// Clicking the field clears its hint and any error, and onResume puts the hint back.
		mSearchText.setOnClickListener(onClick);
		mSearchButton.setOnClickListener(onClick);

		mSearchView2 = mContentView.findViewById(R.id.search_line_back);
		// The second search row, with its own mSearchText2 and mSearchButton2, is hidden.
		mSearchView2.setVisibility(View.GONE);
		
		mCheckSecond = mContentView.findViewById(R.id.check_second_renmai);
		mCheckPb = mContentView.findViewById(R.id.check_pb);
		mCheckWeibo = mContentView.findViewById(R.id.check_weibo);
		
		mFindElectric = mContentView.findViewById(R.id.find_electric);
		mPreRegister = mContentView.findViewById(R.id.pre_register);
		mCheckfresh = mContentView.findViewById(R.id.check_fresh);
		mSearchButton2 = (Button) mSearchView2.findViewById(R.id.search_btn);
		
		// Hidden, though its click handler is still wired to searchWeibo.
		mCheckWeibo.setVisibility(View.GONE);
		
		mCheckSecond.setOnClickListener(onClick);
		mCheckPb.setOnClickListener(onClick);
		mCheckWeibo.setOnClickListener(onClick);
		
		mFindElectric.setOnClickListener(onClick);
		mPreRegister.setOnClickListener(onClick);
		
		mCheckfresh.setOnClickListener(onClick);
		mSearchButton2.setOnClickListener(onClick);

		mSearchText2 = (EditText) mSearchView2.findViewById(R.id.search_edit);
		// The chosen position is kept in mSearchType and later indexes R.array.search_type_value;
		// position 0 switches the second field to a number keypad, and any other position to text.
		mSelectSpinner = (Spinner) mContentView.findViewById(R.id.search_type);
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mContext,
                                                      android.R.layout.simple_spinner_item,
                                                      getResources().getStringArray(R.array.search_type) );
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSelectSpinner.setAdapter(arrayAdapter);
		mSelectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mSearchType = position;
				if( position == 0 ){
					mSearchText2.setInputType(InputType.TYPE_CLASS_NUMBER);
				}else{
					mSearchText2.setInputType(InputType.TYPE_CLASS_TEXT);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		if( mSearchText != null )
			mSearchText.setHint(R.string.search_hint);
	}

	protected void findElectric() {
		Intent intent = new Intent(mContext, FindElectric.class);
		// Passes the number saved at registration, not anything typed on this screen.
		intent.putExtra(PHONE_NUM, RenMaiApplicataion.getRegPbNum());
		mContext.startActivity(intent);
	}

	protected void preRegister() {
		Intent intent = new Intent(mContext, RenmaiEditCard.class);
		intent.putExtra(PRE_REG, "pre_register");
		mContext.startActivity(intent);
	}

	/**
	 * 0 matches the spinner's first entry until a selection arrives.
	 */
	int mSearchType = 0;
	
	View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if( mSearchButton2 == v ){
				searchFriends2();
			}else if( mCheckSecond == v ){
				checkSecondRenmai();
			}else if( mCheckPb == v ){
				checkPhoneBook();
			}else if( mSearchButton == v ){
				searchFriends();
			}else if( mCheckfresh == v ){
				checkFresh();
			}else if( mSearchText == v ){
				mSearchText.setHint(null);
				mSearchText.setError(null);
			}else if( mCheckWeibo == v ){
				searchWeibo();
			}else if( mFindElectric == v ){
				findElectric();
			}else if( mPreRegister == v ){
				preRegister();
			}
		}
	};
	
	protected void searchWeibo() {
		WeiboManager wm = WeiboManager.getWeiboManager();
		// With no existing authorization this only starts binding and launches nothing;
		// DoSearchWeibo is public so the scan can be started on its own.
		if( wm.isAlreadyAuth() ){
			DoSearchWeibo();
		} else {
			wm.bindweibo(mContext, false);
		}
	}

	public void DoSearchWeibo() {
		Intent intent = new Intent(mContext,RenmaiScanRslActivity.class);
		intent.putExtra("tag", "scanweibo");
		mContext.startActivity(intent);
	}

	void searchFriends(){
		String searchBuf = mSearchText.getText().toString();
		// Empty input sets an error on the field and starts no search.
		if( searchBuf.length() == 0 ){
			mSearchText.requestFocus();
			mSearchText.setError(getString(R.string.empty_input));
		}else{
			Function_Utility.hideInputMethod(mSearchText);
			// A plain search sends an empty type.
			searchFriends("",searchBuf);
		}
	}

	public void searchFriends(String type, String content) {
		Intent intent = new Intent(mContext,RenmaiSearchRslActivity.class);
		intent.putExtra("tag", 0);
		intent.putExtra("type",type);
		intent.putExtra("content", content);
		// The phone flag is "1" when mSearchText's current text passes checkMobileValidate, else
		// "0", whichever field the content came from.
		if( Function_Utility.checkMobileValidate(mSearchText.getText().toString())){
			intent.putExtra("phone", "1");
		}else{
			intent.putExtra("phone", "0");
		}
		mContext.startActivity(intent);
	}

	protected void checkFresh() {
		DoCheckFresh();
	}

	public void DoCheckFresh() {
		Intent intent = new Intent(mContext,RenmaiSearchRslActivity.class);
		// Tag 2 selects the fresh list in the search-result activity.
		intent.putExtra("tag", 2);
		mContext.startActivity(intent);
	}

	void searchFriends2(){
		String searchBuf = mSearchText2.getText().toString();
		if( searchBuf.length() == 0 ){
			mSearchText2.requestFocus();
			mSearchText2.setError(getString(R.string.empty_input));
		}else{
			Function_Utility.hideInputMethod(mSearchText2);
			String[] searchtypes = getResources().getStringArray(R.array.search_type_value);
			// Needs search_type_value to have an entry for every spinner position, or this index
			// throws.
			final String searchtype = searchtypes[mSearchType];
			searchFriends(searchtype, searchBuf);
		}
	}
	
	protected void checkPhoneBook() {
		try{
			// Below SDK version 7 a toast shows for 2000 ms instead of a scan; any exception from
			// either branch is logged and not rethrown.
			if( Build.VERSION.SDK_INT <7 ){
				RenMaiApplicataion.popToast(R.string.scan_pb_err, 2000);
			}else{
				DoCheckPhonebook();
			}
		}
		catch(Exception e)
		{
			UmsLog.error(e);
		}
	}
	
	public void DoCheckPhonebook() {
		Intent intent = new Intent(mContext,RenmaiScanRslActivity.class);
		// The string tag "scanpb" selects a phone-book scan in the scan-result activity.
		intent.putExtra("tag", "scanpb");
		mContext.startActivity(intent);
	}
	
	protected void checkSecondRenmai() {
		DoCheckSecondRenmai();
	}

	public void DoCheckSecondRenmai() {
		Intent intent = new Intent(mContext,RenmaiSearchRslActivity.class);
		// Tag 1 selects the second-degree list in the search-result activity.
		intent.putExtra("tag", 1);
		mContext.startActivity(intent);
	}
}
