/*
 * Shows an upgrade download's progress in the status bar and, once the file is complete, a notice
 * whose tap opens the downloaded file. The data engine reports byte counts through
 * receiveDataLength, which passes only whole-percent changes for the package's own link on to
 * showNotify. Each package keeps one notification id, so every update replaces the same notice
 * instead of adding another.
 */
package com.seldera.renmai.upgrade;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.seldera.renmai.R;
import com.seldera.renmai.RenMaiApplicataion;
import com.seldera.renmai.util.Function_Utility;
import com.seldera.renmai.util.UmsLog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DownLoadFile implements UpgradeDataManager.DownLoadCallBack{
	
	static Context mContext = RenMaiApplicataion.getInstance();
	/**
	 * These labels are static, so each new instance reloads them from resources in its
	 * constructor.
	 */
	static String DOWNLOADING ;
	static String RECEIVED ;
	static String TITLESTRING;

	FileInfo mInfo;
	NotificationManager mNotificationManager;
	Notification m_notification;
	/**
	 * Maps package name to notification id, so repeated notices for one package update a single
	 * entry.
	 */
	Map<String, Integer> mNotifyMap = new HashMap<String, Integer>();
	int mLastPercent = -1;
	
	public DownLoadFile(FileInfo info) {
		mInfo = info;
		mNotificationManager = (NotificationManager) mContext
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		m_notification = new Notification();
		m_notification.icon = R.drawable.logo;
		m_notification.flags = Notification.FLAG_AUTO_CANCEL;
		
		DOWNLOADING = getString(R.string.downloading);
		RECEIVED = getString(R.string.already_received);
		TITLESTRING = getString(R.string.upgrade);
	}

	@Override
	public void receiveDataLength(String srcLink, long rcv_size, long total) {
		// Whole percent, truncated: 512 of 2048 bytes gives 25. The multiply comes before the
		// divide so that integer division does not drop the fraction.
		int percent = (int) (100 * rcv_size / total);
		// Starting at -1 lets the first report through even at 0%, and repeats of the same percent
		// post nothing.
		if (mLastPercent != percent) {
			mLastPercent = percent;
			UmsLog.info("RCV", percent + "%");
			if (srcLink.equals(mInfo.apk_url)) {
				if (rcv_size == total)
					showNotify(mInfo, 0, 100);			//0 to complete
				else
					showNotify(mInfo, -1, percent);
			}
		}
	}
	
	String getString(int resid){
		return mContext.getString(resid);
	}

/**
 * 
 * @param info
 * @param status = -1 info, status = 0 complete 
 * @param percent 0 - 100
 */
	private void showNotify(FileInfo info, int status, int percent){
		
		String msgString = null;
		if(status == -1){
			if(percent == 0 || percent == 100)
				msgString = info.apk_name + DOWNLOADING;
			else
				msgString = info.apk_name + RECEIVED + percent + "%";
		}else
		if(status == 0){
			msgString = info.apk_name + getString(R.string.download_over);
		}
		if(status == 0){              //Install App
			String path = info.localPath;
			File file = new File(path);
			Intent i = Function_Utility.getOpenFileIntent(file);
			PendingIntent m_pendIntent = PendingIntent
					.getActivity(mContext, 0, i, 0);
			m_notification.tickerText = msgString;
			m_notification.setLatestEventInfo(mContext, TITLESTRING,
					msgString, m_pendIntent);
		}else{
			// A progress notice opens nothing, but a pending intent needs an intent all the same.
			PendingIntent m_pendIntent = PendingIntent
					.getActivity(mContext, 0, new Intent(), 0);
			m_notification.setLatestEventInfo(mContext, TITLESTRING,
					msgString, m_pendIntent);
		}
		
		// The first notice for a package takes its id from the current time cast to int, and later
		// notices reuse that id from the map.
		Integer id = mNotifyMap.get(info.apk_package);
		if(id !=null )
			mNotificationManager.notify(id, m_notification);
		else{
			long curTs = System.currentTimeMillis();
			id  = (int) curTs;
			mNotificationManager.notify(id, m_notification);
			mNotifyMap.put(info.apk_package, id);
		}
		
	}	
}
