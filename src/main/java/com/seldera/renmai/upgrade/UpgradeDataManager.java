/*
 * Checks the server for a newer version, asks the user whether to download or install it, and
 * downloads it in the background. upgradeVersion runs the check on a new thread and posts the
 * result back through mHandler to showUpgradeDialog. The dialog's button calls downloadUpgrade,
 * which registers a DownLoadFile as the progress callback for the package link. parseUpgradeInfo
 * turns the XML reply into the FileInfo these steps share.
 */
package com.seldera.renmai.upgrade;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Xml;

import com.seldera.renmai.R;
import com.seldera.renmai.RenMaiApplicataion;
import com.seldera.renmai.data.RenMaiDataEngine;
import com.seldera.renmai.util.DialogBuilder;
import com.seldera.renmai.util.Function_Utility;
import com.seldera.renmai.util.StringUtils;
import com.seldera.renmai.util.UmsLog;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlPullParser;

public class UpgradeDataManager {

	/**
	 * Bound to the looper of the thread that builds this object, so posted results run on that
	 * thread.
	 */
	Handler mHandler = new Handler();
	public Context mContext = RenMaiApplicataion.getInstance();
	public RenMaiDataEngine mDataEngine = RenMaiDataEngine.getRenMaiDataEngine();
	
	public interface DownLoadCallBack {
		public void receiveDataLength(String srcLink, long rcv_size, long total);
	}
	
	/**
	 * Walks the XML once. An apk_upgrade tag creates the result, and each other tag's text fills
	 * the matching field, while unknown tags are read and ignored. Returns null when no
	 * apk_upgrade tag appears.
	 */
	public FileInfo parseUpgradeInfo(HttpResponse response) throws Exception{
		FileInfo info = null;
		XmlPullParser parser  = Xml.newPullParser();
		InputStream inputStream = response.getEntity().getContent();
		parser.setInput(inputStream, null);
		int eventType = parser.getEventType();
		while(XmlPullParser.END_DOCUMENT != eventType){
			switch(eventType){
			case XmlPullParser.START_TAG:
				String elementName = parser.getName();
				String eval = null;
				if("apk_upgrade".equals(elementName)){
					info = new FileInfo();
				}else{
					eval = parser.nextText();
				}
				if("apk_name".equals(elementName)){
					info.apk_name = eval;
				}else
				if("apk_ver".equals(elementName)){
					info.apk_ver = eval;
				}else
				if("apk_size".equals(elementName)){
					info.apk_size = Integer.parseInt(eval);
				}else
				if("apk_intro".equals(elementName)){
					info.apk_intro = StringUtils.unescapeFromXML(eval);
				}else
				if("apk_url".equals(elementName)){
					info.apk_url = StringUtils.unescapeFromXML(eval);
				}else
				if("apk_icon".equals(elementName))
					info.apk_icon = StringUtils.unescapeFromXML(eval);
				
				
				default:
			}
			eventType = parser.next();
		}
		
		return info;
	}
	
	public void upgradeVersion(Context context, final boolean bAuto) {
		// The caller's context replaces the application one, so the later dialogs and strings use
		// it.
		mContext = context;
		final String pname = mContext.getPackageName();
		if(!bAuto)
		 	RenMaiApplicataion.showProgressDialog(mContext, -1, getString(R.string.check_upgrade));
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					final FileInfo info = mDataEngine.sendCheckUpgrade(pname, RenMaiApplicataion.CURRENT_APK_VERSION);
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							// A reply without a name counts as no upgrade, the same as a null
							// reply.
							if(info != null && info.apk_name != null){
								info.apk_package = pname;
								showUpgradeDialog(info);
							}else{
								if(!bAuto)
								RenMaiApplicataion.popToast(R.string.no_upgrade, 2000);
							}
							RenMaiApplicataion.dismissProgresDialog();
						}
					});
				} catch (Exception e) {
					UmsLog.error(e);
					// A check that fails closes its dialog too, and a check the user asked for says so.
					if(!bAuto)
						RenMaiApplicataion.popToast(R.string.request_fail, 2000);
					RenMaiApplicataion.dismissProgresDialog();
				}
			}
		}).start();	
	}

	void showUpgradeDialog(final FileInfo info){
		String upgradmsg = getString(R.string.upgrade_info) + "\n" + info.apk_intro
							+ "\n" + getString(R.string.upgrade_size) + Function_Utility.FromSizeToStr(info.apk_size);
		String filename = Function_Utility.getDownLoadFileFromLink(info.apk_url);
		final String path = Function_Utility.getDownLoadApkFullPath(filename);
		// A file already on disk with the expected size turns the button from download into
		// install.
		final boolean bexist = Function_Utility.checkFileLen(path, info.apk_size); 
		
		DialogBuilder popDialog = new DialogBuilder(null, mContext);
		popDialog.setTitle(R.string.upgrade).setMessage(upgradmsg);
		popDialog.setNegativeButton(R.string.cancel, null);
		popDialog.setPositiveButton(bexist ? R.string.install : R.string.download, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(bexist)              //install file
					Function_Utility.openFile(path);
				else{
					if(!Function_Utility.sdCardReady()){
						RenMaiApplicataion.popToast(R.string.sdcard_notready, 3000);
						return;
					}
					downloadUpgrade(info);
				}
					
				
			}
		});
		popDialog.create().show();
	}
	
	protected void downloadUpgrade(final FileInfo info) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The path comes from the link in the same way as in showUpgradeDialog, so that
				// the dialog finds a finished file there next time.
				String filename = Function_Utility.getDownLoadFileFromLink(info.apk_url);
				String desPath = Function_Utility.getDownLoadApkFullPath(filename);
				// DownLoadFile opens the finished file from localPath, so it is set before the
				// callback is made.
				info.localPath = desPath;
				if(mDataEngine.isDownloading(info.apk_url)){
					
				}else{
					DownLoadFile downLoadFile = new DownLoadFile(info);
					// The callback is registered before the download starts, so it receives the
					// first progress reports. A failed download removes it again.
					mDataEngine.addDownloadCb(info.apk_url, downLoadFile);
					try {
						mDataEngine.downloadFile(info.apk_url, desPath);
					} catch (Exception e) {
						mDataEngine.removeDownloadCb(info.apk_url);
					}
				}
				
				
			}
		}).start();
		
	}

	private String getString(int resId){
		return mContext.getString(resId);
	}
}
