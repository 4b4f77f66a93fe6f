/*
 * Base class for a screen section that lives inside an Activity rather than being one. It keeps
 * the Activity in mContext and forwards findViewById, getResources and getString to it. The
 * lifecycle, menu, key and click hooks are empty defaults that subclasses override and the hosting
 * Activity is expected to call. startReloadAnim and stopReloadAnim switch mRefreshButton between
 * an animated loading drawable and a static reload icon.
 */
package com.seldera.renmai.view;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.seldera.renmai.R;
import com.seldera.renmai.util.UmsLog;

import java.io.IOException;

public abstract class AbstractView {
	public int mSelect = 0;
	public View mContentView;
	AnimationDrawable reloadAnimation;
	Activity mContext;
	
	public ImageButton mRefreshButton;
	
	public AbstractView(Activity context)
	{
		mContext = context;
	}

	public void initialUI(){}
	
	/**
	 * Does nothing until a subclass has assigned mContentView.
	 */
	public void setVisibility(int visibility)
	{
		if(mContentView != null)
			mContentView.setVisibility(visibility);
	}
	public void onContextItemSelected(MenuItem item){}
	public void onPrepareOptionsMenu(Menu menu){}
	public void onOptionsItemSelected(MenuItem item){}
	public void onActivityResult(int requestCode, int resultCode, Intent data){}
	public void onClick(View v){}
	/**
	 * Swaps in the loading animation drawable, starts it and disables the button, so a reload
	 * can't be triggered again while one is running.
	 */
	public void startReloadAnim()
	{
		if(mRefreshButton != null)
		{
			UmsLog.info("Anim", "ReloadAnim");
			mRefreshButton.setImageResource(R.drawable.loading_anim);
			reloadAnimation = (AnimationDrawable) mRefreshButton.getDrawable();
			reloadAnimation.start();
			mRefreshButton.setEnabled(false);
		}
	}
	
	/**
	 * Acts only after startReloadAnim has run at least once; it then restores the reload icon and
	 * re-enables the button.
	 */
	public void stopReloadAnim()
	{
		if(reloadAnimation != null && mRefreshButton != null)
		{
			reloadAnimation.stop();
			mRefreshButton.setImageResource(R.drawable.reload);
			mRefreshButton.setEnabled(true);
		}
	}
	public void onItemClick(AdapterView<?> parent, View view, int position, long id){}
	public void unbindService(){}
	public void onFinish(){}
	protected void onDestroy(){}
	/**
	 * Returning false reports the key as unhandled, leaving it to the Activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return false;
	}
	public void onConfigurationChanged(Configuration newConfig){}
	public void onResume(){}
	public void onPause(){}
	public void setWallpaper(Bitmap bitmap) throws IOException {}
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){}
	protected void onUserLeaveHint(){}
	protected void onNewIntent(Intent intent){}
	
	public View findViewById(int resid)
	{
		return mContext.findViewById(resid);
	}	
	public Resources getResources()
	{
		return mContext.getResources();
	}
	public String getString(int resId)
	{
		return mContext.getString(resId);
	}
	public void refreshCurrentView()
	{
		
	}
	public void onContextMenuClosed(Menu menu){}
	
}
