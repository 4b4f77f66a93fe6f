/*
 * A Gallery that ignores fling gestures: onFling returns false without calling the superclass, so
 * a fast swipe does not start a momentum scroll across several items.
 */
package com.seldera.renmai.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class FlingGallery extends Gallery {
	public FlingGallery(Context context) {
		super(context);
	}

	public FlingGallery(Context context, AttributeSet attribute) {
		super(context, attribute);
	}

	public FlingGallery(Context context, AttributeSet attribute, int style) {
		super(context, attribute, style);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}
}
