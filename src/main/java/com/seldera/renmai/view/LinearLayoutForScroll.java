/*
 * Shows an adapter's rows as plain vertical children, so the whole list can scroll inside a
 * ScrollView. Rows are built only in setAdapter, so changed data needs another setAdapter call.
 */
package com.seldera.renmai.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 可放在 ScrollView 中的"列表"：每一行都是真正的子 View
 */
public class LinearLayoutForScroll extends LinearLayout {

	LLScrollAdapter<?> mAdapter;

	public LinearLayoutForScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setAdapter(LLScrollAdapter<?> adapter) {
		mAdapter = adapter;
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			addView(adapter.getView(i, null, this));
		}
	}

	public LLScrollAdapter<?> getAdapter() {
		return mAdapter;
	}
}
