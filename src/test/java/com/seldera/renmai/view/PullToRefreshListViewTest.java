package com.seldera.renmai.view;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshListViewTest {

	/**
	 * Counts onRefresh calls across the pulls of one test.
	 */
	int refreshes = 0;

	PullToRefreshListView newList() {
		PullToRefreshListView lv = new PullToRefreshListView(RuntimeEnvironment.getApplication(), null);
		lv.setAdapter(new ArrayAdapter<String>(RuntimeEnvironment.getApplication(),
				android.R.layout.simple_list_item_1, new String[] { "a", "b" }));
		lv.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				refreshes++;
			}
		});
		return lv;
	}

	@Test
	public void pullingDownFarEnoughAndReleasingRefreshes() {
		PullToRefreshListView lv = newList();
		// A 20 px pull stays below the refresh threshold.
		pull(lv, 20); // too short
		assertEquals(0, refreshes);
		// A 400 px pull is past the threshold, and release triggers exactly one refresh.
		pull(lv, 400);
		assertEquals(1, refreshes);
	}

	@Test
	public void noRefreshOnceTheOldestMessagesAreShown() {
		PullToRefreshListView lv = newList();
		// Once the less flag is set, even a full pull must not refresh.
		lv.setLessFlag(true);
		pull(lv, 400);
		assertEquals(0, refreshes);
	}

	/**
	 * Calls onTouchEvent directly: down at y=10, a move by distance at 50 ms, up at 100 ms.
	 */
	static void pull(PullToRefreshListView lv, float distance) {
		long t = SystemClock.uptimeMillis();
		lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		lv.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 10 + distance, 0));
		lv.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 10 + distance, 0));
	}
}
