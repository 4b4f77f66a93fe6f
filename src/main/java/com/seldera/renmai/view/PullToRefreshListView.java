/*
 * A ListView whose first row is a refresh header driven by touch through three states. While the
 * list is at its top, dragging down grows the header's top padding by half the finger's travel.
 * Past 60 dp the state becomes RELEASE_TO_REFRESH, and lifting the finger then calls
 * prepareForRefresh and the listener. The state stays REFRESHING until the caller calls
 * onRefreshComplete, which resets the header. mbLess may be set from any thread; it stops pulling
 * and hides the prompt.
 */
package com.seldera.renmai.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seldera.renmai.R;

/**
 * 下拉刷新的列表：第一行是刷新提示头，在顶部下拉超过一定距离后松开即调用 OnRefreshListener。
 * 头部占一个位置，所以适配器的位置要加 1。
 */
public class PullToRefreshListView extends ListView {

	static final int PULL_TO_REFRESH = 1;
	static final int RELEASE_TO_REFRESH = 2;
	static final int REFRESHING = 3;

	/** 松开即刷新所需的下拉距离(dp) */
	static final int RELEASE_DISTANCE_DP = 60;

	public interface OnRefreshListener {
		void onRefresh();
	}

	OnRefreshListener mOnRefreshListener;

	View		mRefreshView;
	TextView	mRefreshViewText;
	ImageView	mRefreshViewImage;
	ProgressBar	mRefreshViewProgress;
	TextView	mRefreshViewLastUpdated;

	int		mRefreshState = PULL_TO_REFRESH;
	/**
	 * The top padding the layout gives the header; each pull adds to it and each reset returns to
	 * it.
	 */
	int		mPaddingTop;
	/**
	 * -1 while no pull is under way, otherwise the finger's y when the list was seen at its top.
	 */
	float	mDownY = -1;

	// 由工作线程设置：已到最早的消息，不再需要下拉
	volatile boolean mbLess = false;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mRefreshView = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		mRefreshViewText = (TextView) mRefreshView.findViewById(R.id.pull_to_refresh_text);
		mRefreshViewImage = (ImageView) mRefreshView.findViewById(R.id.pull_to_refresh_image);
		mRefreshViewProgress = (ProgressBar) mRefreshView.findViewById(R.id.pull_to_refresh_progress);
		mRefreshViewLastUpdated = (TextView) mRefreshView.findViewById(R.id.pull_to_refresh_updated_at);
		mPaddingTop = mRefreshView.getPaddingTop();

		// Not selectable and with no data, but it still takes list position 0, which is why
		// callers add 1 to adapter positions.
		addHeaderView(mRefreshView, null, false);
		resetHeader();
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	/** null 时隐藏最后更新时间 */
	public void setLastUpdated(CharSequence lastUpdated) {
		if (lastUpdated != null) {
			mRefreshViewLastUpdated.setVisibility(View.VISIBLE);
			mRefreshViewLastUpdated.setText(lastUpdated);
		} else {
			mRefreshViewLastUpdated.setVisibility(View.GONE);
		}
	}

	/** 可在工作线程调用，只记下标志 */
	public void setLessFlag(boolean bless) {
		mbLess = bless;
	}

	public void prepareForRefresh() {
		setHeaderPadding(mPaddingTop);
		mRefreshViewImage.setVisibility(View.GONE);
		mRefreshViewProgress.setVisibility(View.VISIBLE);
		mRefreshViewText.setVisibility(View.VISIBLE);
		mRefreshViewText.setText(R.string.pull_to_refresh_refreshing_label);
		mRefreshState = REFRESHING;
	}

	public void onRefreshComplete(CharSequence lastUpdated) {
		setLastUpdated(lastUpdated);
		resetHeader();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A press that starts below the top can still begin a pull later, in ACTION_MOVE, once
			// scrolling reaches the top.
			mDownY = atTop() ? y : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDownY < 0 && atTop()) {
				mDownY = y;
			}
			if (mDownY >= 0 && mRefreshState != REFRESHING && !mbLess) {
				// 头部随手指下移一半的距离
				int pull = (int) Math.max(0, (y - mDownY) / 2);
				setHeaderPadding(mPaddingTop + pull);
				// At density 2.0 the threshold is 120 px of padding, which takes 240 px of finger
				// travel because the pull is halved.
				boolean release = pull >= RELEASE_DISTANCE_DP * getResources().getDisplayMetrics().density;
				// The text and arrow change only when the state flips, not on every move.
				if (release != (mRefreshState == RELEASE_TO_REFRESH)) {
					mRefreshState = release ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
					mRefreshViewText.setText(release ? R.string.pull_to_refresh_release_label
							: R.string.pull_to_refresh_pull_label);
					mRefreshViewImage.setRotation(release ? 180 : 0);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDownY = -1;
			// A cancel never refreshes; only a real release does.
			if (mRefreshState == RELEASE_TO_REFRESH && event.getAction() == MotionEvent.ACTION_UP) {
				prepareForRefresh();
				if (mOnRefreshListener != null) {
					mOnRefreshListener.onRefresh();
				}
			} else if (mRefreshState != REFRESHING) {
				resetHeader();
			}
			break;
		}

		return super.onTouchEvent(event);
	}

	boolean atTop() {
		return getFirstVisiblePosition() == 0 && mRefreshView.getTop() >= 0;
	}

	void setHeaderPadding(int top) {
		mRefreshView.setPadding(mRefreshView.getPaddingLeft(), top,
				mRefreshView.getPaddingRight(), mRefreshView.getPaddingBottom());
	}

	/** 回到空闲状态；已到最早的消息时只显示更新时间 */
	void resetHeader() {
		mRefreshState = PULL_TO_REFRESH;
		setHeaderPadding(mPaddingTop);
		mRefreshViewProgress.setVisibility(View.GONE);
		mRefreshViewImage.setRotation(0);
		// mbLess is read here, so a flag set by a worker shows only at the next reset.
		mRefreshViewImage.setVisibility(mbLess ? View.GONE : View.VISIBLE);
		mRefreshViewText.setVisibility(mbLess ? View.GONE : View.VISIBLE);
		mRefreshViewText.setText(R.string.pull_to_refresh_pull_label);
	}
}
