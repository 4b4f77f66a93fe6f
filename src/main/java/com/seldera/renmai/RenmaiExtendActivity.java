/*
 * Shows the extend view as a screen of its own: onCreate builds it in the renmai_extend layout and
 * wires the title's left button to finish(), and onResume passes each resume on to the view.
 */
package com.seldera.renmai;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.seldera.renmai.view.RenmaiExtendMainView;

/**
 * The extend tab as a screen of its own; its left title button closes it.
 */
public class RenmaiExtendActivity extends ParentActivity {
	RenmaiExtendMainView mExtendView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.renmai_extend);
		mExtendView = new RenmaiExtendMainView(this);
		mExtendView.setVisibility(View.VISIBLE);

		View leftButton = findViewById(R.id.extend_title).findViewById(R.id.title_left_btn);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// mExtendView is set in onCreate, which runs before the first onResume, so it is never
		// null here.
		mExtendView.onResume();
	}
}
