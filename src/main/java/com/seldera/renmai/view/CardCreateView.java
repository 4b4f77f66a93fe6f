/*
 * Card-creation screen section that wraps an EditCardView and routes its title buttons. The left
 * button returns to the guider view; the right one saves a temporary card and opens the preview
 * only if saving succeeded. Activity results and avatar uploads are passed through to the editor.
 */
package com.seldera.renmai.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.seldera.renmai.R;
import com.seldera.renmai.RenMaiActivity;

public class CardCreateView extends AbstractView implements View.OnClickListener {

	EditCardView mEditCardView;
	
	public CardCreateView(Activity context) {
		super(context);
		initialUI();
	}


	public void initialUI()
	{
		mContentView = findViewById(R.id.card_edit_view);
		mEditCardView = new EditCardView(mContext, R.id.edit_card_view);
		mEditCardView.setTitle(getString(R.string.create_card));
		mEditCardView.setTitleOnClick(this);
	}
	
	public void onClick(View v)
	{
		
		if(R.id.title_left_btn == v.getId())
		{
			((RenMaiActivity)mContext).showGuiderView(this);
		}
		else
		{
			if(R.id.title_right_btn == v.getId())
			{
				// A false result keeps the user on the editor.
				if(mEditCardView.saveTempCard())
					((RenMaiActivity)mContext).showCardPreView(this);
			}
		}
			
	}	
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(mEditCardView != null)
		{
			mEditCardView.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void uploadAvatar(String queryId)
	{
		if(mEditCardView != null)
		{
			mEditCardView.uploadAvatar(queryId);
		}
	}
}
