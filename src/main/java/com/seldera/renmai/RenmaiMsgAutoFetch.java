/*
 * Keeps checking for unread messages on a timer built from one-shot alarms, where each alarm that
 * fires sets up the next one before it fetches. startMsgAutoFetch clears any pending alarm through
 * cancelOld and sets a new one 30 seconds ahead in the foreground or 12 hours ahead in the
 * background. onReceive calls it again with the flag carried in the Intent, so the cycle keeps the
 * same pace. When a cookie is available, a worker thread fetches messages since the stored
 * timestamp, saves the new one and notifies if the unread count changed.
 */
package com.seldera.renmai;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldera.renmai.data.RenMaiDataEngine;
import com.seldera.renmai.data.UserMessageManager;
import com.seldera.renmai.util.UmsLog;

import java.util.Calendar;

public class RenmaiMsgAutoFetch extends BroadcastReceiver {

	private static final String ACTION_AUTO_FETCH = "com.seldera.renmai.ACTION_AUTO_FETCH";
	private static final String FLAG_FOREGOUND = "foreground_flag";
	/**
	 * True while the 30-second interval is armed; every startMsgAutoFetch call rewrites it, and
	 * isShortFetch reads it.
	 */
	static boolean mbShortT = false;
	static NotificationManager manager =  (NotificationManager)RenMaiApplicataion.getInstance().getSystemService(Context.NOTIFICATION_SERVICE); 
	RenMaiDataEngine mDataEngine;
	UserMessageManager mManager; 
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(ACTION_AUTO_FETCH.equals(action)){
			UmsLog.info("TimeElapse", "end:"+System.currentTimeMillis());
			boolean bForeground = intent.getBooleanExtra(FLAG_FOREGOUND, false);
			// Re-arming comes before the fetch, so the cycle continues even when the cookie check
			// fails or the fetch throws.
			startMsgAutoFetch(bForeground);
			if(RenMaiApplicataion.isCookieAvailable()){
				mDataEngine = RenMaiDataEngine.getRenMaiDataEngine();
				mManager = mDataEngine.getUserMessageManager();
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						// Read before the fetch so that showUnreadNotify can tell whether the
						// fetch brought in new unread messages.
						int count =  mManager.getTotalUnreadCount();
						long from  =  RenMaiApplicataion.getLastMsgRefreshTs();
						try {
							mDataEngine.getAllMessage(from);
							UmsLog.info("GETMSG", "getmsg from:"+from);
							// Saved only after getAllMessage returns; if it throws, the old
							// timestamp stays and the next run fetches from the same point again.
							RenMaiApplicataion.saveGetAllMsgFreshTs(mManager.getLastRefreshTs());
							showUnreadNotify(count);
						} catch (Exception e) {
							UmsLog.error(e);
						}
					}
				}).start();
				
			}
		}
	}
	String getString(int  resid){
		return RenMaiApplicataion.getInstance().getString(resid);
	}
	public static void cancekNotify(){
		manager.cancelAll();
	}
	
	void showUnreadNotify(int oldcount){
		int count = mManager.getTotalUnreadCount();
		// No notification when the count is unchanged or nothing is unread, e.g. 3 before and 3
		// after.
		if(count == oldcount || count == 0) return ;
		Notification notification = new Notification();
		String content = getString(R.string.you_have) + "(" + count + "条)" +getString(R.string.unread_msg);
		Intent intent = new Intent(RenMaiApplicataion.getInstance(), RenMaiActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		PendingIntent contentIntent = PendingIntent.getActivity(RenMaiApplicataion.getInstance(), 0, intent, 0);
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.icon = R.drawable.ic_app;
		notification.tickerText = content;
		notification.setLatestEventInfo(RenMaiApplicataion.getInstance(), getString(R.string.system_tip),
				content, contentIntent);
		// The fixed id 2011 makes each new notification replace the previous one instead of
		// stacking.
		manager.notify(2011, notification);
	}
	
	
	public static boolean isShortFetch(){
		return mbShortT;
	}
	public static void startMsgAutoFetch(boolean bForeground){
		mbShortT = bForeground;
		cancelOld(bForeground);
		AlarmManager alarms  = (AlarmManager)(RenMaiApplicataion.getInstance().getSystemService(Context.ALARM_SERVICE));
		
		Intent intent = new Intent(ACTION_AUTO_FETCH);
		intent.putExtra(FLAG_FOREGOUND, bForeground);
		// FLAG_UPDATE_CURRENT rewrites the extras of an existing matching PendingIntent, so the
		// receiver reads the flag that was just set.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(RenMaiApplicataion.getInstance(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Calendar calendar = Calendar.getInstance();
		// 30 000 ms is 30 s; the background value 12*60*60*1000 = 43 200 000 ms (12 h) still fits
		// in an int.
		long timeOffset = 30 * 1000;
		if(!bForeground){
			timeOffset = 12 * 60 * 60 * 1000;
		}
		long last = calendar.getTimeInMillis() + timeOffset;
		UmsLog.info("TimeElapse", "start:"+System.currentTimeMillis());
		// RTC uses wall-clock time and does not wake the device; an alarm that comes due during
		// sleep is delivered when the device next wakes.
		alarms.set(AlarmManager.RTC,last, pendingIntent);
	}
	
	public static void cancelOld(boolean bForeground){
		AlarmManager alarms  = (AlarmManager)(RenMaiApplicataion.getInstance().getSystemService(Context.ALARM_SERVICE));
		Intent intent = new Intent(ACTION_AUTO_FETCH);
		// PendingIntent matching ignores extras, so even with the inverted flag this resolves to
		// the same broadcast that startMsgAutoFetch sets. It therefore cancels whichever
		// ACTION_AUTO_FETCH alarm is pending.
		intent.putExtra(FLAG_FOREGOUND, !bForeground);
		PendingIntent operation = PendingIntent.getBroadcast(RenMaiApplicataion.getInstance(), 0, intent, 0);
		alarms.cancel(operation);
	}

}
