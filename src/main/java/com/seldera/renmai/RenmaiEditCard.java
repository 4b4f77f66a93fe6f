package com.seldera.renmai;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.seldera.renmai.view.EditCardView;

/**
 * Edits the user's own card, or (extra "pre_register") a card registered for someone else; the
 * "card_scan" value opens the same editor and first takes the card's photo.
 */
public class RenmaiEditCard extends ParentActivity implements View.OnClickListener {
	EditCardView mEditCardView;
	boolean mbPreRegister = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, or Android throws AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_cardinfo);

		// Any non-null value of this extra selects pre-register mode.
		String from = getIntent().getStringExtra("pre_register");
		if (from == null) {
			mEditCardView = new EditCardView(this, R.id.edit_card_view);
			mEditCardView.setEditMode(true);
		} else {
			// The editor knows only "pre_register"; a scanned card is typed into the same form.
			mbPreRegister = true;
			mEditCardView = new EditCardView(this, R.id.edit_card_view, "pre_register");
			if ("card_scan".equals(from))
				mEditCardView.openCamera(1);
		}
		mEditCardView.setTitleOnClick(this);
	}

	@Override
	public void onClick(View v) {
		if (R.id.title_right_btn == v.getId()) {
			if (mbPreRegister)
				mEditCardView.preRegister();
			else
				mEditCardView.saveCardInfo();
		} else if (R.id.title_left_btn == v.getId()) {
			quit();
		}
	}

	void quit() {
		// In pre-register mode the editor closes without asking; otherwise isQuit decides.
		if (mbPreRegister || mEditCardView.isQuit())
			finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			quit();
			// Back is always consumed, so the activity closes only through quit().
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// mEditCardView is always set in onCreate, so every result can be forwarded.
		mEditCardView.onActivityResult(requestCode, resultCode, data);
	}
}
