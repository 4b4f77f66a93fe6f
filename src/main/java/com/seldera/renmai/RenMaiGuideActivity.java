/*
 * Shows the app introduction layout without a title bar. On first creation it builds a
 * UserGuideView in intro mode, then sets that view visible.
 */
package com.seldera.renmai;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.seldera.renmai.view.UserGuideView;

/**
 * App introduction form.
 */
public class RenMaiGuideActivity extends ParentActivity {
	UserGuideView mGuideView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.intro_renmai);
		if (mGuideView == null) {
			mGuideView = new UserGuideView(this);
			mGuideView.setIntro(true);
		}
		mGuideView.setVisibility(View.VISIBLE);
	}
}
