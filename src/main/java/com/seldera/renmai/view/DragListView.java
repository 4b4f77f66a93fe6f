/*
 * Reports a long press that is released over a different row. ACTION_DOWN remembers the row under
 * the finger; ACTION_UP calls the listener once, if the press lasted at least the long-press
 * timeout and both rows are valid. Every event still reaches ListView, so scrolling and clicks
 * work as usual.
 */
package com.seldera.renmai.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * 长按一行后拖到另一行上松开，通过 DragListener 报告 (from, to)，均为适配器位置
 */
public class DragListView extends ListView {

	public interface DragListener {
		void drag(int from, int to);
	}

	DragListener	mDragListener;

	int		mDragFrom = INVALID_POSITION;

	public DragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragListener(DragListener listener) {
		mDragListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDragFrom = pointToPosition(x, y);
			break;
		case MotionEvent.ACTION_UP:
			// 只有长按后的松开才算拖动
			boolean longPress = ev.getEventTime() - ev.getDownTime() >= ViewConfiguration.getLongPressTimeout();
			int to = pointToPosition(x, y);
			if (mDragListener != null && longPress && mDragFrom != INVALID_POSITION
					&& to != INVALID_POSITION && to != mDragFrom) {
				// pointToPosition counts header rows, so both rows are shifted to adapter
				// positions: with one header, rows 3 and 5 give drag(2, 4).
				mDragListener.drag(mDragFrom - getHeaderViewsCount(), to - getHeaderViewsCount());
			}
			mDragFrom = INVALID_POSITION;
			break;
		case MotionEvent.ACTION_CANCEL:
			mDragFrom = INVALID_POSITION;
			break;
		}

		return super.dispatchTouchEvent(ev);
	}
}
