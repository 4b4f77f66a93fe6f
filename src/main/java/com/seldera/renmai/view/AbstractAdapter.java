/*
 * Base list adapter that manages a ListView's loading header, its clickable load-more footer,
 * paging counters, scroll position and an avatar cache. Avatar work runs as RunGetUserAvatar
 * tasks: each reads or downloads an image file, rounds its corners, stores it in mUserAvatarMap
 * and posts it to an ImgLoader on viewHandler's thread. showLoadingText flips mbClickable, so
 * onItemClick forwards footer taps to OnClickFooter only while no load is shown. The data methods
 * (getCount, getItem, getView and the like) return empty defaults for subclasses to replace.
 */
package com.seldera.renmai.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seldera.renmai.R;
import com.seldera.renmai.RenMaiApplicataion;
import com.seldera.renmai.data.RenMaiDataEngine;
import com.seldera.renmai.util.Function_Utility;
import com.seldera.renmai.util.UMSHttpFilePool;
import com.seldera.renmai.util.UmsLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class AbstractAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{

	/**
	 * Receives a finished avatar, together with the key it was produced for, on viewHandler's
	 * thread.
	 */
	interface ImgLoader
	{
		public void setImage(String filepath, Bitmap bm);
	}
	
	/**
	 * Task that fills one avatar: mbExist says whether mFilePath should already hold the file, and
	 * mFileLink is the source to download from when it doesn't, or when the file cannot be
	 * decoded.
	 */
	class RunGetUserAvatar implements Runnable
	{
		boolean mbExist = false;
		String mFileLink;
		String mFilePath;
		ImgLoader mUsrAvatarLoader;
		
		RunGetUserAvatar(String path, String link, boolean bexist, ImgLoader loader)
		{
			mFileLink = link;
			mFilePath = path;
			mbExist = bexist;
			mUsrAvatarLoader = loader;
		}
		
		/**
		 * -1 means no list position; otherwise the position is appended to the key handed to the
		 * loader.
		 */
		int mPosition = -1;
		
		/**
		 * Hook checked before decoding or downloading; here it always allows both.
		 */
		boolean shouldShow()
		{
			return true;
		}
		
		/**
		 * Returns false when the file at mFilePath yields no bitmap, which run() treats as a
		 * reason to download again.
		 */
		boolean showImage()
		{
			boolean bshow = false;
			Bitmap bmpres = Function_Utility.ReadBitmapFrom1(mFilePath);
			if(bmpres != null)
			{
				final Bitmap bmp = Function_Utility.getRoundedCornerBitmap(bmpres);
				
				// The unrounded source is freed once the rounded copy exists; only the copy is
				// cached and shown.
				bmpres.recycle();
				// Locked on the map itself, the same lock clearData uses, since this method runs
				// off the UI thread.
				synchronized (mUserAvatarMap) {
					mUserAvatarMap.put(mFilePath, bmp);
				}
				// Delivered 100 ms later on viewHandler's thread; clearData may recycle the bitmap
				// in between, hence the isRecycled check.
				viewHandler.postDelayed(new Runnable() {
					public void run() {
						if(!bmp.isRecycled())
						{
							// Key example: path "/a.png" with position 3 gives "/a.png3"; without
							// a position the bare path is used.
							if(mPosition != -1)
							{
								mUsrAvatarLoader.setImage(mFilePath + mPosition, bmp);
							}
							else
								mUsrAvatarLoader.setImage(mFilePath, bmp);
						}
					}
				}, 100);
	
				bshow = true;
			}
			return bshow;
		}
		
		/**
		 * An existing file is shown first, and a failed decode falls through to the download
		 * branch. A failed download or a thrown exception leaves the avatar unset.
		 */
		public void run() {
			boolean bneedReDownload = false;
			if(mbExist )
			{
				if(shouldShow())
				{
					if(!showImage())
					{
						bneedReDownload = true;
					}
				}
			}

			if(!mbExist || bneedReDownload)
			{
				if(shouldShow())
				{
					try {
						boolean bdownload = mDataEngine.downloadFile(mFileLink, mFilePath);
						if(bdownload)
						{
							showImage();
						}
					} catch (Exception e) {
						UmsLog.error(e);
					}
				}
			}
		}
		
		public void setPosition(int pos)
		{
			mPosition = pos;
		}
		
	}

	protected Activity mContext;
	int mLoadid;
	protected ListView mListview;
	public interface OnClickFooter{
		public void onClickCallBack();
	}
	OnClickFooter mClickFooter;
	View mHeaderView;
	View mLoadingView;
	int mOldFirstPos = 0;
	UMSHttpFilePool mHandlerDecode;
	HandlerThread mThreadDecode = null;
	
	/**
	 * Created with no Looper argument, so it posts to the thread that constructed the adapter.
	 */
	Handler viewHandler = new Handler();
	
	public AbstractAdapter(ListView lv, Activity context)
	{
		this.mContext = context;
		this.mListview = lv;
		
		// The footer is inflated once here; showLoadingFooter then adds it to or removes it from
		// the list.
		mLoadingView = LayoutInflater.from(context).inflate(R.layout.foot_loading, null);
		
		initialHandleThread();
	}
	
	public void setLoadingHeader(int id)
	{
		mHeaderView = mContext.findViewById(id);
	}
	
	/**
	 * Fetches the shared pool from the application only once; later calls keep the existing one.
	 */
	void initialHandleThread()
	{
		if(mHandlerDecode == null)
		{
			mHandlerDecode = RenMaiApplicataion.getThreadPool();
		}
	}
	
	public void setClickFooter(OnClickFooter clickFooter)
	{
		this.mClickFooter = clickFooter;
	}
	/**
	 * Package-private constructor that only obtains the pool; the context, list view and footer
	 * view remain null.
	 */
	AbstractAdapter()
	{
		initialHandleThread();
	}
	
	public void dataReset()
	{
		showLoadingHeader(false);
		notifyDataSetChanged();
	}
	
	/**
	 * Has no visible effect until setLoadingHeader has located the header view.
	 */
	public void showLoadingHeader(boolean show)
	{
		UmsLog.printStackTrace();
		UmsLog.info("showLH", "" + show);
		if(mHeaderView != null)
		{
			if(show)
				mHeaderView.setVisibility(View.VISIBLE);
			else
				mHeaderView.setVisibility(View.GONE);
		}
	}
	
	public void setLoadingHeaderBk(int resid)
	{
		if(mHeaderView != null)
		{
			mHeaderView.setBackgroundResource(resid);
		}
	}
	
	/**
	 * Shows either the note image or the progress bar in the header, never both.
	 */
	public void showHeaderNote(boolean bshow)
	{
		if(mHeaderView != null)
		{
			ImageView noteImage = (ImageView) mHeaderView.findViewById(R.id.note_id);
			noteImage.setVisibility(bshow ? View.VISIBLE : View.GONE);

			ProgressBar progressBar = (ProgressBar) mHeaderView.findViewById(R.id.load_progress);
			progressBar.setVisibility(bshow ? View.GONE : View.VISIBLE);
		}
	}
	
	public void setLoadingHeaderText(String text, int color)
	{
		if(mHeaderView != null)
		{
			TextView textView =  (TextView) mHeaderView.findViewById(R.id.load_text);
			textView.setText(text);
			textView.setTextColor(color);
		}
	}
	
	/**
	 * While loading, the footer shows progress text and ignores clicks. Otherwise it shows the
	 * arrow with click-for-more text and accepts clicks.
	 */
	public void showLoadingText(boolean bshow)
	{
		ImageView arrowView = (ImageView) mLoadingView.findViewById(R.id.arrow_down);
		ProgressBar progressBar = (ProgressBar) mLoadingView.findViewById(R.id.load_progress);
		TextView textView = (TextView) mLoadingView.findViewById(R.id.load_text);
		if(bshow)
		{
			mbClickable = false;
			arrowView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			textView.setText(R.string.loading_data);
		}
		else
		{
			mbClickable = true;
			arrowView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			textView.setText(R.string.click_showmore);
		}
	}
	
	public void showFooter()
	{
		
	}
	
	public void showLoadingFooter(boolean show)
	{
		if(show)
		{
			mListview.addFooterView(mLoadingView);
		}
		else
		{
			// Restores the clickable idle state before removal, so a footer that is added again
			// does not stay in loading mode.
			showLoadingText(false);
			mListview.removeFooterView(mLoadingView);
		}
	}
	
	public void onDestroy()
	{
		if(mThreadDecode != null)
		{
			mHandlerDecode = null;
			viewHandler = null;
		}
	}

	public void addListData(Object data)
	{
		
	}
	
	public int getCount() {
		return 0;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	public void refreshData()
	{
		
	}
	
	public void releaseImgData()
	{
		
	}
	
	/**
	 * Pairs with scrollToLastPos: stores the first visible row so the list can be returned there
	 * later.
	 */
	public void saveLastPostion()
	{
		mOldFirstPos = mListview.getFirstVisiblePosition();
	}
	
	public int getOldFirstPos()
	{
		return mOldFirstPos;
	}

	
	public int getStartPosition()
	{
		return mListview.getFirstVisiblePosition();
	}
	
	public float getScrollPos()
	{
		return mListview.getScrollY();
	}
	
	public int getLastPosition()
	{
		return mListview.getLastVisiblePosition();
	}
	
	public void scrollToTop()
	{
		mListview.setSelection(0);
	}
	
	/**
	 * Clamps to the last row: with 10 items, a request for 15 selects 9.
	 */
	public void scrollToPosititon(int pos)
	{
		if (pos >= getCount()) {
			mListview.setSelection(getCount() - 1);
		} else {
			mListview.setSelection(pos);
		}
	}

	public void scrollToLastPos()
	{
		mListview.setSelection(mOldFirstPos);
	}

	/**
	 * Paging counters are only stored and returned here; callers set them.
	 */
	int mTotalCount = 0;
	int mCurrrentPageSeq = 0;
	
	public void setTotalCount(int count)
	{
		mTotalCount = count;
	}

	public void setCurPage(int pageseq)
	{
		mCurrrentPageSeq = pageseq;
	}
	
	public int getTotalCount()
	{
		return mTotalCount;
	}

	public int getPageSeq()
	{
		return mCurrrentPageSeq;
	}
	
	/**
	 * Cleared by showLoadingText(true) and set again by showLoadingText(false).
	 */
	boolean mbClickable = true;
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position is not inspected, so every click routed here fires the callback while clicks
		// are allowed.
		if(mClickFooter != null && mbClickable)
		{
			mClickFooter.onClickCallBack();
		}
	}
	
	/**
	 * Recycles every cached avatar under the map lock and empties the map, so no recycled bitmap
	 * can be read from it afterwards.
	 */
	public void clearData()
	{
		synchronized (mUserAvatarMap) {
			for(Bitmap bmp: mUserAvatarMap.values())
			{
				bmp.recycle();
			}
			mUserAvatarMap.clear();
		}
	}
	
	public void releaseAllData()
	{
	}
	
	boolean mbShowed = false;
	
	public void refreshLink()
	{
		mDownLink.clear();
	}
	Set<String> mDownLink = new HashSet<String>();
	
	RenMaiDataEngine mDataEngine = RenMaiDataEngine.getRenMaiDataEngine();
	/**
	 * Maps an avatar file path to its rounded bitmap; shared between avatar tasks and clearData.
	 */
	Map<String, Bitmap> mUserAvatarMap = new HashMap<String, Bitmap>();
	
}
