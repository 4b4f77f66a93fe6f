package com.seldera.renmai.view;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DragListViewTest {

	/**
	 * Each drag adds "from>to " with a trailing space, so a second report would show.
	 */
	String dragged = "";

	@Test
	public void longPressedRowReleasedOnAnotherIsReportedAsFromTo() {
		DragListView lv = new DragListView(RuntimeEnvironment.getApplication(), null);
		lv.setAdapter(new ArrayAdapter<String>(RuntimeEnvironment.getApplication(),
				android.R.layout.simple_list_item_1, new String[] { "a", "b", "c", "d" }));
		lv.setDragListener(new DragListView.DragListener() {
			public void drag(int from, int to) {
				dragged += from + ">" + to + " ";
			}
		});
		// Measure and lay out the list so that rows exist for getChildAt.
		lv.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 300, 1000);
		// Five pixels below a row's top lands inside that row.
		int y0 = lv.getChildAt(0).getTop() + 5;
		int y2 = lv.getChildAt(2).getTop() + 5;
		// This is 100 ms longer than the long-press timeout, so the press counts as long.
		long hold = ViewConfiguration.getLongPressTimeout() + 100;

		gesture(lv, y0, y2, 50); // a quick swipe is no drag
		gesture(lv, y0, y2, hold);

		// Only the held gesture reports a drag: from position 0 to position 2.
		assertEquals("0>2 ", dragged);
	}

	/**
	 * Down, one move, then up. The duration shows only in the event times, and no real time passes
	 * between them.
	 */
	static void gesture(DragListView lv, int fromY, int toY, long duration) {
		long t = android.os.SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, fromY, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + duration, MotionEvent.ACTION_MOVE, 10, toY, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + duration, MotionEvent.ACTION_UP, 10, toY, 0));
	}
}
