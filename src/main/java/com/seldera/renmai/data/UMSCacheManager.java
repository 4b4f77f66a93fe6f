package com.seldera.renmai.data;

import com.seldera.renmai.RenMaiApplicataion;
import com.seldera.renmai.util.Function_Utility;
import com.seldera.renmai.util.UmsLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Background pass over the cache folder. In auto mode it trims only once the clean period has
 * passed and the folder exceeds its limit. Otherwise it deletes every file. Directories are never
 * removed.
 */
public class UMSCacheManager extends Thread {
	final static long MAX_CACHE_SIZE = 80*1024 * 1024;
	final static long MAX_CACHE_SIZE_WITHOUT_SD = 2*1024 * 1024;
	/**
	 * The L on the last factor makes the product long: 86,400,000 * 30 = 2,592,000,000 would
	 * overflow int.
	 */
	public final static Long THIRTY_DAYS = 1000*60*60*24*30L;

	volatile boolean mbRunning = true;

	long mCacheSize;
	String mCachePath;
	List<Long> mFileTimeList = new ArrayList<Long>();
	boolean mbAutoClean = true;
	/**
	 * Defaults to 120 days between auto cleans.
	 */
	long mCleanPeriod = THIRTY_DAYS*4;
	UMSCacheCleanCallBack mCallBack;

	
	public static interface UMSCacheCleanCallBack
	{
		public void cacheCleanOver();
		public void cacheCleanStop();
	}
	
	public UMSCacheManager()
	{
		
	}
	public void stopRunning()
	{	
		mbRunning = false;
	}
	
	public void setCacheCleanPeriod(long period)
	{
		this.mCleanPeriod = period;
	}
	public void setCacheManagerFolder(String path)
	{
		mCachePath = path;
	}

	public void setCacheLimitSize(long maxsize)
	{
		// -1 selects a default: 80 MB with an SD card ready, otherwise 2 MB.
		if ( maxsize==-1)
		{
			if ( Function_Utility.sdCardReady() )
				mCacheSize = MAX_CACHE_SIZE;
			else
				mCacheSize = MAX_CACHE_SIZE_WITHOUT_SD;
		}
		else
			this.mCacheSize = maxsize;
	}
	
	public void setCacheCleanAuto(boolean bAutoClean)
	{
		this.mbAutoClean = bAutoClean;
	}
	
	public void setCacheCleanCallBack(UMSCacheCleanCallBack callBack)
	{
		mCallBack = callBack;
	}
	
	public boolean isCleanCacheTimeUp()
	{
		long curTime = System.currentTimeMillis();
		long lastTime = RenMaiApplicataion.getLastCacheCleanTs(this.mCleanPeriod);
		return (curTime-lastTime>=this.mCleanPeriod);
	}
	
	//------------------------------------
	@Override
	public void run()
	{
		//auto cleaning and the cleaning time is not reached yet
		if ( this.mbAutoClean && !this.isCleanCacheTimeUp() )
			return ;
		
		UmsLog.info("Clean", ""+this.isCleanCacheTimeUp());

		//------------------------------------
		//running flag
		if ( mbRunning )
		{
			// Cleared so times from an earlier call don't skew the median.
			mFileTimeList.clear();
			if ( this.mbAutoClean )
			{
				long size = getFolderSize(mCachePath);
				if ( size > mCacheSize )
				{
					//remove the files older than the median modify time
					getFileModifyTimes(mCachePath);

					if ( mFileTimeList.size()>0 )
					{
						Collections.sort(mFileTimeList);
						// Median of the sorted times. With 5 files, index 2 is used and only the 2
						// files strictly older are deleted. A single file is never deleted.
						long delfrom = mFileTimeList.get((mFileTimeList.size())/2);
						removeFileFrom(mCachePath, delfrom);
					}
				}
			}
			else
			{
				//clean all the files on cache
				long delfrom = System.currentTimeMillis();
				// Deletes every file modified before now.
				removeFileFrom(mCachePath, delfrom);
			}
		}
		
		//save the latest clean cache time, unless stopped before the cleaning was done
		if ( mbRunning )
			RenMaiApplicataion.saveLastCacheCleanTs();
		
		//call callback function
		cachecallBack();
	}
	
	public void cachecallBack()
	{
		if ( this.mCallBack!=null )
		{
			// Reports a stop if stopRunning came before the end, even when the cleaning finished.
			if ( this.mbRunning )
				this.mCallBack.cacheCleanOver();
			else
				this.mCallBack.cacheCleanStop();
		}
	}
	//------------------------------------
	public void removeFileFrom(String filepath, long timeFrom)
	{
		if ( !mbRunning)
			return ;

		if ( filepath==null )
			return ;
		
		File file = new File(filepath);
		if ( file!=null && file.exists() )
		{
			if ( file.isFile() )
			{
				long modifytime = file.lastModified();
				if ( modifytime < timeFrom )
					file.delete();
			}
			else if ( file.isDirectory() )
			{
				File []files = file.listFiles();
				for(int i=0; i<files.length && mbRunning; i++)
					removeFileFrom(files[i].getPath(), timeFrom);
			}
		}
		UmsLog.info("FILE_DELETE", ""+file.getPath());
	}
	//----------------------------------
	public void getFileModifyTimes(String filepath)
	{
		if ( !mbRunning)
			return ;

		if ( filepath==null )
			return ;

		File file = new File(filepath);
		if ( file==null || !file.exists() )
			return ;
		
		if ( file.isFile() )
		{
			long modifytime = file.lastModified();
			mFileTimeList.add(modifytime);
		}
		else if ( file.isDirectory() )
		{
			File []files = file.listFiles();
			for(int i=0; i<files.length && mbRunning; i++)
				getFileModifyTimes(files[i].getPath());
		}
	}
	//----------------------------------
	public long getFolderSize(String filepath)
	{
		if ( !mbRunning )
			return 0;
		if ( filepath==null )
			return 0;
		
		long size = 0;
		File file = new File(filepath);
		if ( file!=null && file.exists() )
		{
			if ( file.isFile() )
				size += file.length();
			else if ( file.isDirectory() )
			{
				File []files = file.listFiles();
				for(int i=0; i<files.length && mbRunning; i++)
					size += getFolderSize(files[i].getPath());
			}
		}
		UmsLog.info("size", filepath+": "+Function_Utility.FromSizeToStr(size));
		return size;
	}
	//----------------------------------
	
}
