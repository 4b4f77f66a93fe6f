/*
 * Builds an AlertDialog that can hold one text field. addEditTextView creates the field and sets
 * it as the dialog's view. Until that call, the field setters do nothing and getText returns null.
 * The builder also carries a caller-supplied object and integer id, which it stores and returns
 * unchanged.
 */
package com.seldera.renmai.util;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public class DialogBuilder extends AlertDialog.Builder implements View.OnClickListener {
	Object mObj = null;
	int mID = 0;
	Context mContext = null;
	RenmaiEditText mEditText = null;

	public DialogBuilder(Object obj, Context context) {
		super(context);
		mContext = context;
		mObj = obj;
	}

	public DialogBuilder(int id, Object obj, Context context) {
		super(context);
		mContext = context;
		mObj = obj;
		mID = id;
	}

	public Object getObject() {
		return mObj;
	}

	public int getId() {
		return mID;
	}

	/**
	 * Must run before the field setters. Each call builds a fresh container and field and replaces
	 * the dialog's view with them.
	 */
	public void addEditTextView() {
		LinearLayout llEditText = new LinearLayout(mContext);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		llEditText.setOrientation(LinearLayout.HORIZONTAL);
		llEditText.setLayoutParams(layoutParams);
		mEditText = new RenmaiEditText(mContext);
		mEditText.setOnClickListener(this);
		mEditText.setSingleLine(true);

		// the same params object is shared by the container and the edit text
		layoutParams.setMargins(15, 5, 15, 5);
		llEditText.addView(mEditText, layoutParams);
		this.setView(llEditText);
	}

	public void setSingleEidtLine(boolean bsingle) {
		if (mEditText != null) {
			mEditText.setSingleLine(bsingle);
			mEditText.setGravity(Gravity.TOP | Gravity.LEFT);
		}
	}

	public void setDefaultText(String text) {
		if (mEditText != null) {
			mEditText.setText(text);
			// Placing the selection at text.length() puts the cursor after the default text. The
			// null check skips this step, since it needs a length.
			if (text != null)
				mEditText.setSelection(text.length());
		}
	}

	public void setInputType(int type) {
		if (mEditText != null) {
			mEditText.setInputType(type);
		}
	}

	public void setEditHint(String text) {
		if (mEditText != null)
			mEditText.setHint(text);
	}

	public String getText() {
		return mEditText != null ? mEditText.getText().toString() : null;
	}

	@Override
	public void onClick(View v) {
		// A click on the field clears its hint. This listener replaces the one RenmaiEditText
		// registers on itself.
		if (mEditText == v) {
			mEditText.setHint(null);
		}
	}

}
