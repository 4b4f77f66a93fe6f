/*
 * Preview screen section that shows the application's current user card in a ShowCardView, with
 * the common-friend and edit-friend parts hidden. Its green button starts registration of that
 * user, while the title's left button returns to card editing.
 */
package com.seldera.renmai.view;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.seldera.renmai.R;
import com.seldera.renmai.RenMaiActivity;
import com.seldera.renmai.RenMaiApplicataion;
import com.seldera.renmai.data.UserInfo;

public class CardPreView extends AbstractView {

	ShowCardView mCardView;
	ImageButton mLeftButton;
	UserInfo mCardInfo;
	public CardPreView(Activity context) {
		super(context);
		initialUI();
	}
	
	public void initialUI()
	{
		mContentView = findViewById(R.id.card_pre_view);
		View title_Preview = findViewById(R.id.card_preview_title);
		{
			//add Titile part
			title_Preview.findViewById(R.id.title_right_btn).setVisibility(View.GONE);
			((TextView)title_Preview.findViewById(R.id.title_text_id)).setText(R.string.card_preview);
			// The left title button becomes an edit button; onClick matches it by reference rather
			// than by id.
			mLeftButton = ((ImageButton)title_Preview.findViewById(R.id.title_left_btn));
			mLeftButton.setImageResource(R.drawable.ic_edit);
			mLeftButton.setOnClickListener(onClick);
		}

		mCardView = new ShowCardView(this, R.id.card_info);
		mCardView.showCommonFriendView(false);
		mCardView.showEditFriendView(false);
		mCardView.setButton1Text(getString(R.string.verify_user));
		mCardView.setButton1BackGround(R.drawable.button_green_big);
		mCardView.setButton1ClickListener(onClick);
		

		setCardInfo();
		
	}
	
	public void setCardInfo()
	{
		mCardInfo = RenMaiApplicataion.getUserInfo();
		mCardView.setCardData(mCardInfo, true);
	}

	/**
	 * Field initializers run before the constructor body, so this listener already exists when the
	 * constructor calls initialUI.
	 */
	View.OnClickListener onClick = new View.OnClickListener(){
		public void onClick(View v)
		{
			if(R.id.card_button_1 == v.getId())
			{
				// Registration runs in this order: the empty authMobile hook, then the loading
				// text and a progress dialog, then sendRegister with the application's current
				// user info.
				authMobile();
				((RenMaiActivity)mContext).setLoadingText(R.string.registering);
				RenMaiApplicataion.showProgressDialog(mContext, -1, getString(R.string.registering));
				UserInfo userInfo = RenMaiApplicataion.getUserInfo();
				((RenMaiActivity)mContext).sendRegister(userInfo);
			}
			else 
				if(R.id.card_button_2 == v.getId())
			{
				((RenMaiActivity)mContext).showCardCreateView(CardPreView.this);
			}
			else 
				if(mLeftButton == v)
			{
				((RenMaiActivity)mContext).showCardCreateView(CardPreView.this);
			}
		}
	};
	
	protected void authMobile() {
		
	}
	
}
