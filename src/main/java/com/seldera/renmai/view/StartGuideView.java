/*
 * Shows a one-time start guide over the main screen, with one button that hides the guide and
 * opens the card editor. While the guide is up it consumes every touch on its content view, so the
 * views beneath get none of them.
 */
package com.seldera.renmai.view;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.seldera.renmai.R;
import com.seldera.renmai.RenmaiEditCard;

public class StartGuideView extends AbstractView 
	implements View.OnClickListener, View.OnTouchListener {
	ImageButton mStartButton;
	/**
	 * Constructor
	 * @param context
	 */
	public StartGuideView(Activity context) {
		super(context);
		initialUI();
	}
	
	@Override
	public void initialUI() {
		mContentView = findViewById(R.id.send_card_guide);
		mStartButton = (ImageButton)mContentView.findViewById(R.id.start_btn);
		mStartButton.setImageResource(R.drawable.newstart);
		
		mStartButton.setOnClickListener(this);
		mContentView.setOnTouchListener(this);
	}

	@Override
	public void onClick(View v) {
		if (mStartButton == v) {
			this.setVisibility(View.GONE);
			Intent intent = new Intent(mContext, RenmaiEditCard.class);
			mContext.startActivity(intent);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes the touch, so the screen underneath stays inert while the guide
		// is showing.
		if (v == mContentView)
			return true;
		return false;
	}

}
