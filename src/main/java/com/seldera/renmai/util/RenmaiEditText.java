/*
 * An EditText that registers itself as its own click and focus-change listener in every
 * constructor; both callbacks are empty. A later setOnClickListener call, as DialogBuilder makes,
 * replaces the click registration.
 */
package com.seldera.renmai.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

public class RenmaiEditText extends EditText implements View.OnClickListener, View.OnFocusChangeListener{

	
	public RenmaiEditText(Context context) {
		super(context);
		this.setOnClickListener(this);
		this.setOnFocusChangeListener(this);
	}

	public RenmaiEditText(Context context, AttributeSet attribute) {
		super(context, attribute);
		this.setOnClickListener(this);
		this.setOnFocusChangeListener(this);
	}
	
	public RenmaiEditText(Context context, AttributeSet attribute, int defStyle){
		super(context, attribute, defStyle);
		this.setOnClickListener(this);
		this.setOnFocusChangeListener(this);
	}
	
	@Override
	public void onClick(View v) {
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	}

}
