/*
 * A TableRow whose text is read and written through a child TextView with id btn_content, found by
 * findViewById on first use and then cached in mButtonText.
 */
package com.seldera.renmai.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TableRow;
import android.widget.TextView;

import com.seldera.renmai.R;

public class EditRow extends TableRow {

	public EditRow(Context context) {
		super(context);
	}
	public EditRow(Context context ,AttributeSet attrs) {
		super(context ,attrs);
	}
	/**
	 * Does nothing if the row has no btn_content child; the lookup is retried on each call until
	 * one is found.
	 */
	public void setText(String str)
	{
		if(mButtonText == null )
		{
			mButtonText = (TextView)findViewById(R.id.btn_content);
		}
		if(mButtonText != null )
		{
			mButtonText.setText(str);
		}
	}
	/**
	 * Returns an empty string when the row has no btn_content child.
	 */
	public CharSequence getText()
	{
		if(mButtonText == null )
		{
			mButtonText = (TextView)findViewById(R.id.btn_content);
		}
		if(mButtonText != null )
		{
			return mButtonText.getText();
		}
		return "";
	}
	
	TextView mButtonText ;
}
