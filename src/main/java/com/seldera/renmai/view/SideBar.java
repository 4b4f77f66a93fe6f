/*
 * Draws '#' and A-Z in equal slots and turns a touch into a letter. While pressed it shades
 * itself, shows the letter through a ContactListAdapter and scrolls the list to the adapter's
 * section position; up or cancel removes the shading and the letter. setListView must be called
 * before any touch.
 */
package com.seldera.renmai.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * 联系人列表旁的字母索引条：'#' 和 A-Z，按下的字母通过适配器的 SectionIndexer 定位列表
 */
public class SideBar extends View {

	static final char[] LETTERS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	ListView	mListView;

	Paint		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	boolean		mbPressed = false;

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.DKGRAY);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void setListView(ListView lv) {
		mListView = lv;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mbPressed) {
			canvas.drawColor(0x40000000);
		}
		float itemHeight = getHeight() / (float) LETTERS.length;
		for (int i = 0; i < LETTERS.length; i++) {
			canvas.drawText(String.valueOf(LETTERS[i]), getWidth() / 2f,
					itemHeight * i + (itemHeight + mPaint.getTextSize()) / 2, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		ListAdapter adapter = mListView.getAdapter();
		// ListView wraps the adapter when it has header or footer views; unwrapping reaches the
		// adapter that was set.
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}

		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mbPressed = false;
			invalidate();
			if (adapter instanceof ContactListAdapter) {
				((ContactListAdapter) adapter).showLetter("", false);
			}
			return true;
		}

		mbPressed = true;
		invalidate();
		// On a 540 px bar each of the 27 slots is 20 px, so y = 45 gives 2, 'B'; the clamp keeps a
		// finger dragged past either end on '#' or 'Z'.
		int idx = (int) (event.getY() / getHeight() * LETTERS.length);
		char letter = LETTERS[Math.max(0, Math.min(LETTERS.length - 1, idx))];

		if (adapter instanceof ContactListAdapter) {
			((ContactListAdapter) adapter).showLetter(String.valueOf(letter), true);
		}
		if (adapter instanceof SectionIndexer) {
			// The section passed is the letter's character code, e.g. 66 for 'B', not its slot
			// index.
			int pos = ((SectionIndexer) adapter).getPositionForSection(letter);
			if (pos != -1) {
				mListView.setSelection(pos);
			}
		}
		return true;
	}
}
