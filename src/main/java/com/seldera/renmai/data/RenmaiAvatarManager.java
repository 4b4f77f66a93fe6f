package com.seldera.renmai.data;

import android.graphics.Bitmap;

import com.seldera.renmai.RenMaiApplicataion;
import com.seldera.renmai.util.Function_Utility;
import com.seldera.renmai.util.UmsLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Rounded avatar bitmaps by file path. A missing file is downloaded on the app's thread pool and
 * the listener is called on that thread. Bitmaps handed out are never recycled here.
 */
public class RenmaiAvatarManager {

	static RenmaiAvatarManager mInstance;

	Map<String, Bitmap> mAvatarMap = new HashMap<String, Bitmap>();
	/**
	 * Links being downloaded, so a second request for the same link does not download again.
	 */
	Set<String> mDownloading = new HashSet<String>();

	public static RenmaiAvatarManager getAvatarManager() {
		if (mInstance == null) {
			mInstance = new RenmaiAvatarManager();
		}
		return mInstance;
	}

	/**
	 * Returns the avatar at once if it is in memory or on disk; otherwise returns null and, once
	 * downloaded, hands it to the listener.
	 */
	public Bitmap getUserAvatar(UserInfo info, final AvatarDownloadListener l) {
		final String link = info.getAvatar();
		// The text "null" counts as no avatar, as do null and "".
		if (link == null || link.length() == 0 || "null".equals(link)) {
			return null;
		}
		// The cache is keyed by file path, so links that give the same avatar name share one
		// entry.
		final String path = Function_Utility.getUserAvatar(Function_Utility.getAvatarNameFromLink(link));
		synchronized (mAvatarMap) {
			Bitmap bmp = mAvatarMap.get(path);
			if (bmp != null) {
				return bmp;
			}
		}
		// A file that exists but cannot be decoded is downloaded again over it.
		if (Function_Utility.isFileExists(path)) {
			Bitmap bmp = decode(path);
			if (bmp != null) {
				return bmp;
			}
		}
		synchronized (mDownloading) {
			// Only the first request for a link downloads it. Later callers get null, and their
			// listener is never called for that download.
			if (!mDownloading.add(link)) {
				return null;
			}
		}
		RenMaiApplicataion.getThreadPool().post(new Runnable() {
			@Override
			public void run() {
				Bitmap bmp = null;
				try {
					if (RenMaiDataEngine.getRenMaiDataEngine().downloadFile(link, path)) {
						bmp = decode(path);
					}
				} catch (Exception e) {
					UmsLog.error(e);
				} finally {
					// Removed in finally, so a failed download can be tried again on the next
					// request.
					synchronized (mDownloading) {
						mDownloading.remove(link);
					}
				}
				// The listener is not called when the download or the decode fails.
				if (bmp != null && l != null) {
					l.onAvatarDownLoad(bmp);
				}
			}
		});
		return null;
	}

	/**
	 * Decodes, rounds and caches the file; null if it cannot be decoded.
	 */
	Bitmap decode(String path) {
		Bitmap src = Function_Utility.ReadBitmapFrom1(path);
		if (src == null) {
			return null;
		}
		Bitmap bmp = Function_Utility.getRoundedCornerBitmap(src);
		// Only the rounded bitmap is cached and returned.
		src.recycle();
		synchronized (mAvatarMap) {
			mAvatarMap.put(path, bmp);
		}
		return bmp;
	}

	public static interface AvatarDownloadListener {
		void onAvatarDownLoad(Bitmap bmp);
	}
}
