package com.seldera.renmai.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;

import com.seldera.renmai.AddElectric;
import com.seldera.renmai.R;
import com.seldera.renmai.RenMaiApplicataion;
import com.seldera.renmai.bindweibo.RenMaiOAthActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Static helpers shared by the whole app: server URIs and requests, file paths, bitmaps, device
 * facts and small UI actions.
 */
public class Function_Utility {
	/**
	 * Set once through setAppContext before any helper that reads it; most methods here throw
	 * NullPointerException until then, and getAppSrcPath is the one that checks.
	 */
	static Context mContext;
	/**
	 * Milliseconds, used for both the connect and the read timeout of every request.
	 */
	static final int TIME_OUT = 30 * 1000;
	/** Query characters kept as they are; '%' stays so already encoded values are not encoded twice. */
	static final String QUERY_CHARS = "-_.!~*'();/?:@&=+$,%";
	/**
	 * Read and written only under its own lock in getUmaiSys.
	 */
	static final HashMap<Integer, Bitmap> mSysBitmaps = new HashMap<Integer, Bitmap>();

	public static void setAppContext(Context c) {
		mContext = c;
	}

	// ---------------- HTTP ----------------

	/**
	 * http://{host}/{path}?{query}; the host is read on every call. Returns null on a bad URI.
	 */
	public static URI getURI(String path, String query) {
		StringBuilder sb = new StringBuilder("http://").append(RenMaiApplicataion.getHost())
				.append("/").append(path).append("?");
		try {
			for (int i = 0; i < query.length(); i++) {
				char c = query.charAt(i);
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
						|| QUERY_CHARS.indexOf(c) >= 0) {
					sb.append(c);
				} else {
					// Any other char goes out as its UTF-8 bytes, each as %XX: a space gives
					// "%20", 'é' gives "%C3%A9". The mask turns the signed byte into 0..255 before
					// formatting.
					for (byte b : String.valueOf(c).getBytes("UTF-8"))
						sb.append('%').append(String.format("%02X", b & 0xff));
				}
			}
			// A URISyntaxException here is logged and null is returned, which sendRequest and
			// postRequest then pass on.
			return new URI(sb.toString());
		} catch (URISyntaxException e) {
			UmsLog.error(e);
		} catch (UnsupportedEncodingException e) {
			UmsLog.error(e);
		}
		return null;
	}

	/**
	 * The upgrade check goes to the same server.
	 */
	public static URI getUpgradeUri(String path, String query) {
		return getURI(path, query);
	}

	/**
	 * A null URI gives null and makes no request.
	 */
	public static HttpResponse sendRequest(URI uri) {
		if (uri == null)
			return null;
		return execute(new HttpGet(uri));
	}

	public static HttpResponse postRequest(URI uri, HttpEntity entity) {
		if (uri == null)
			return null;
		HttpPost post = new HttpPost(uri);
		post.setEntity(entity);
		return execute(post);
	}

	/**
	 * Runs the request with the app cookie store and keeps the cookies the server sets (also in
	 * the cookie file when the app saves cookies). Returns null on any failure.
	 */
	static HttpResponse execute(HttpUriRequest request) {
		try {
			// A new client per call; the session lives only in the app cookie store handed to it.
			DefaultHttpClient client = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(client.getParams(), TIME_OUT);
			HttpConnectionParams.setSoTimeout(client.getParams(), TIME_OUT);
			CookieStore cs = RenMaiApplicataion.getCookieStore();
			// Only when nothing is held in memory and saving is on; otherwise a null store leaves
			// the client with its own empty one.
			if (cs == null && RenMaiApplicataion.isCookieSaved()) {
				// after a restart, take the session saved by an earlier run
				MyCookieStore saved = new MyCookieStore(null);
				saved.getCsFromFile();
				cs = new BasicCookieStore();
				for (Cookie c : saved.getCookies())
					cs.addCookie(c);
			}
			if (cs != null)
				client.setCookieStore(cs);
			HttpResponse response = client.execute(request);
			// Read back after the call so cookies set by this response, a first session cookie
			// included, replace the app-wide store; this must follow execute.
			cs = client.getCookieStore();
			RenMaiApplicataion.setCookieStore(cs);
			// Rewritten after every request while saving is on, so the file follows the latest
			// response.
			if (RenMaiApplicataion.isCookieSaved())
				new MyCookieStore(cs).saveCsToFile();
			return response;
		} catch (Exception e) {
			// Any failure, network or timeout, is logged and becomes null; callers must check for
			// null.
			UmsLog.error(e);
			return null;
		}
	}

	// ---------------- device ----------------

	static TelephonyManager getTelephony() {
		return (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * The SIM's IMSI, or null when it cannot be read.
	 */
	public static String getRegisterSrc() {
		try {
			return getTelephony().getSubscriberId();
		} catch (SecurityException e) {
			UmsLog.error(e);
			return null;
		}
	}

	/**
	 * The device IMEI, or null when it cannot be read.
	 */
	public static String getDeviceID() {
		try {
			return getTelephony().getDeviceId();
		} catch (SecurityException e) {
			UmsLog.error(e);
			return null;
		}
	}

	public static String getResolution() {
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		return dm.widthPixels + "x" + dm.heightPixels;
	}

	public static String getAndroidVersion() {
		return Build.VERSION.RELEASE;
	}

	// ---------------- paths and files ----------------

	public static boolean sdCardReady() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Directory {sub} under the app's external files dir (internal when there is no SD card),
	 * created if missing, ending in "/".
	 */
	static String getDir(String sub) {
		// getExternalFilesDir may return null even with the card mounted, so both cases fall back
		// to internal storage.
		File base = sdCardReady() ? mContext.getExternalFilesDir(null) : null;
		if (base == null)
			base = mContext.getFilesDir();
		File dir = new File(base, sub);
		// The result of mkdirs is not checked; the path is returned either way.
		dir.mkdirs();
		return dir.getPath() + "/";
	}

	public static String getAppRootPath() {
		return mContext.getFilesDir().getPath() + "/";
	}

	/**
	 * Called from MyCookieStore's static initialiser: "" (a relative path) if the context is not
	 * set yet.
	 */
	public static String getAppSrcPath() {
		if (mContext == null)
			return "";
		return mContext.getFilesDir().getPath() + "/";
	}

	public static String getAvatarRootPath() {
		return getDir("avatar");
	}

	public static String getUserAvatar(String name) {
		return getAvatarRootPath() + name;
	}

	/**
	 * Last path segment without its extension, e.g. ".../12_1700000000000.png" gives
	 * "12_1700000000000"; null for an empty link.
	 */
	public static String getAvatarNameFromLink(String link) {
		// The text "null" counts as no link.
		if (link == null || link.length() == 0 || "null".equals(link))
			return null;
		String name = link.substring(link.lastIndexOf("/") + 1);
		int dot = name.lastIndexOf(".");
		// dot > 0 keeps a name that only starts with a dot, like ".png", whole.
		return dot > 0 ? name.substring(0, dot) : name;
	}

	public static String getSelfAvatarName(long ts) {
		return RenMaiApplicataion.getUserid() + "_" + ts;
	}

	public static String getCameraPath() {
		return getDir("camera");
	}

	public static String getDownLoadFileFromLink(String url) {
		// A url without "/" is returned whole, since lastIndexOf gives -1.
		return url.substring(url.lastIndexOf("/") + 1);
	}

	public static String getDownLoadApkFullPath(String filename) {
		return getDir("download") + filename;
	}

	public static boolean checkFileLen(String path, long size) {
		File f = new File(path);
		return f.exists() && f.length() == size;
	}

	public static boolean isFileExists(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * 0 when the file is missing.
	 */
	public static long getFileSize(String path) {
		return new File(path).length();
	}

	public static void renameFile(String from, String to) {
		new File(from).renameTo(new File(to));
	}

	public static String getMimeType(File f) {
		String name = f.getName();
		// A name without a dot uses the whole name as the extension.
		String ext = name.substring(name.lastIndexOf(".") + 1).toLowerCase(Locale.US);
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		return type != null ? type : "*/*";
	}

	/**
	 * ACTION_VIEW intent for a downloaded file (the apk installer), also used by DownLoadFile.
	 */
	public static Intent getOpenFileIntent(File file) {
		Intent i = new Intent();
		// Needed because openFile starts it from the app context, not an activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setAction(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(file), getMimeType(file));
		return i;
	}

	public static void openFile(String path) {
		mContext.startActivity(getOpenFileIntent(new File(path)));
	}

	/**
	 * File path of a picked image, or null when it cannot be resolved.
	 */
	public static String getImagePathFromUri(Uri uri) {
		if (uri == null)
			return null;
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		String path = null;
		Cursor c = mContext.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (c != null) {
			if (c.moveToFirst())
				path = c.getString(0);
			c.close();
		}
		return path;
	}

	/**
	 * Card-OCR hook after a camera shot; nothing reads text from the image, so it does nothing.
	 */
	public static void WriteFileEx(String path) {
	}

	/**
	 * e.g. "1.2M", "300K", "512B".
	 */
	public static String FromSizeToStr(long bytes) {
		// 1572864 gives "1.5M"; kilobytes are cut, not rounded, so 1535 gives "1K".
		if (bytes >= 1024 * 1024)
			return String.format(Locale.US, "%.1fM", bytes / (1024.0 * 1024.0));
		if (bytes >= 1024)
			return (bytes / 1024) + "K";
		return bytes + "B";
	}

	// ---------------- bitmaps ----------------

	/**
	 * null when the file is missing or cannot be decoded.
	 */
	public static Bitmap ReadBitmapFrom1(String path) {
		if (!isFileExists(path))
			return null;
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * A new bitmap with rounded corners; src is left as it is.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap src) {
		int w = src.getWidth();
		int h = src.getHeight();
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, w, h);
		// Corner radius is an eighth of the shorter side, e.g. 8px for 80x64.
		float r = Math.min(w, h) / 8f;
		// The rounded shape is drawn first as a mask; SRC_IN then keeps src only where the mask
		// is, so these two draws must stay in this order.
		canvas.drawRoundRect(new RectF(rect), r, r, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, rect, rect, paint);
		return out;
	}

	/**
	 * A built-in drawable as a bitmap, decoded once per id.
	 */
	public static Bitmap getUmaiSys(int resId) {
		synchronized (mSysBitmaps) {
			Bitmap bmp = mSysBitmaps.get(resId);
			// A failed decode stores null, so the next call for that id tries again.
			if (bmp == null) {
				bmp = BitmapFactory.decodeResource(mContext.getResources(), resId);
				mSysBitmaps.put(resId, bmp);
			}
			return bmp;
		}
	}

	// ---------------- UI, checks, misc ----------------

	public static void hideInputMethod(View v) {
		InputMethodManager imm = (InputMethodManager) v.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public static boolean checkMobileValidate(String mobile) {
		return AddElectric.checkMobileValidate(mobile);
	}

	public static boolean isDefaultGroup(String groupName) {
		return mContext.getString(R.string.contact_all).equals(groupName);
	}

	public static boolean isUserSelf(String uid) {
		return uid.equals(RenMaiApplicataion.getUserid());
	}

	/**
	 * "Today 14:05", "Yesterday 14:05", ... up to seven days back, older ones as
	 * "2012-05-01 14:05".
	 */
	public static String _getDateTime(long millis) {
		final int[] dayNames = { R.string.today, R.string.yesterday, R.string.before_yesterday,
				R.string.three_days_before, R.string.four_days_before, R.string.five_days_before,
				R.string.six_days_before, R.string.seven_days_before };
		Date date = new Date(millis);
		String time = new SimpleDateFormat("HH:mm", Locale.US).format(date);
		Calendar day = Calendar.getInstance();
		day.setTime(date);
		Calendar today = Calendar.getInstance();
		// i counts days back: 0 is today, 7 is seven days before, so the 8 labels must stay in
		// that order.
		for (int i = 0; i < dayNames.length; i++) {
			if (day.get(Calendar.YEAR) == today.get(Calendar.YEAR)
					&& day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR))
				return mContext.getString(dayNames[i]) + " " + time;
			// Stepping the calendar back crosses year ends, so Jan 1 against Dec 31 still reads as
			// yesterday. Future times match no label and use the full format.
			today.add(Calendar.DAY_OF_YEAR, -1);
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date);
	}

	/**
	 * Explicit intent: the activity's OATH_VIEW filter has no data part, so an implicit one with
	 * a uri would not match it.
	 */
	public static void openWebView(Context ctx, Uri uri) {
		Intent intent = new Intent(RenMaiOAthActivity.VIEW_ACTION, uri, ctx, RenMaiOAthActivity.class);
		// Only a non-activity context needs NEW_TASK to start an activity.
		if (!(ctx instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	/**
	 * Called from a worker thread, so it starts the browser from the app context.
	 */
	public static void openWebBrowser(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
