package com.seldera.renmai.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SideBarTest {

	/** Items start with A, C, C, F; the index answers -1 for letters that start nothing. */
	static class Indexed extends BaseAdapter implements SectionIndexer {
		String names = "ACCF";
		public int getCount() { return names.length(); }
		public Object getItem(int p) { return names.charAt(p); }
		public long getItemId(int p) { return p; }
		public View getView(int p, View v, ViewGroup parent) { return new View(parent.getContext()); }
		public Object[] getSections() { return null; }
		public int getSectionForPosition(int p) { return 0; }
		/**
		 * The section is the letter itself: '#' gives 0, 'C' gives 1 (its first row), 'E' gives
		 * -1, 'F' gives 3.
		 */
		public int getPositionForSection(int s) { return s == '#' ? 0 : names.indexOf(s); }
	}

	int selected = -1;

	@Test
	public void touchedLetterSelectsItsFirstRowAndSkipsMissingLetters() {
		Context ctx = RuntimeEnvironment.getApplication();
		// setSelection is overridden to record the position the side bar asks for.
		ListView lv = new ListView(ctx) {
			@Override
			public void setSelection(int position) {
				selected = position;
			}
		};
		lv.setAdapter(new Indexed());
		SideBar bar = new SideBar(ctx, null);
		bar.setListView(lv);
		bar.layout(0, 0, 20, 270); // 27 rows of 10 px: '#', 'A', 'B', 'C', ...

		// y=35 falls in row 3: '#', 'A', 'B', then 'C'.
		touch(bar, MotionEvent.ACTION_DOWN, 35); // 'C'
		assertEquals(1, selected);

		touch(bar, MotionEvent.ACTION_MOVE, 55); // 'E': no row starts with it
		// A letter that gives -1 leaves the earlier selection as it is.
		assertEquals(1, selected);

		touch(bar, MotionEvent.ACTION_MOVE, 65); // 'F'
		// y=65 is row 6, 'F', whose first item is at position 3.
		assertEquals(3, selected);
	}

	static void touch(View v, int action, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, y, 0));
	}
}
