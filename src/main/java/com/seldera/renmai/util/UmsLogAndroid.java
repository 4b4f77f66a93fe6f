package com.seldera.renmai.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Logs to the Android log and, when file output is on, also to a file on external storage.
 */
public class UmsLogAndroid implements UmsLog.logOutput {

	private static boolean logfile = false;

	static private OutputStream logFileS = null;

	private SimpleDateFormat format = null;

	/**
	 * Synchronized because SimpleDateFormat is not safe to share across threads.
	 */
	private synchronized void wLog(String tag, String info) {
		if (logFileS != null) {
			if (format == null) {
				String fromFormat = "HH:mm:ss";
				format = new SimpleDateFormat(fromFormat);
				TimeZone zone = TimeZone.getTimeZone("GMT+8");
				format.setTimeZone(zone);
			}
			Date myDate = new Date();
			String time = format.format(myDate);
			try {
				logFileS.write((time + "[" + tag + "]" + info + "\n")
						.getBytes());
			} catch (IOException e) {
				// After a failed write the stream is closed and dropped, before the error is logged,
				// so that message and later ones go only to the Android log.
				closeFile();
				UmsLog.error(e);
			}
		}
	}

	public void info(String tag, String e) {

		Log.i(tag, e);
		wLog(tag, e);
	}

	public void error(String tag, String e) {

		Log.e(tag, e);
		wLog(tag, e);
	}

	public void debug(String tag, String e) {

		Log.d(tag, e);
		wLog(tag, e);
	}

	public void warn(String tag, String e) {

		Log.w(tag, e);
		wLog(tag, e);
	}

	/**
	 * 文件输出开启时创建日志文件输出流
	 */
	public void init() {
		try {
			// A stream opened before is closed first, so turning file output off, or on again,
			// leaves none open. Opens nothing until setFileOutput(true) has been called.
			closeFile();
			if (logfile != false) {
				File dir = new File("/sdcard/ums/log/");
				if (!dir.exists()) {
					dir.mkdirs();
				}
				File f = new File(dir, "ums_log_apk.txt");
				if (!f.exists())
					f.createNewFile();
				boolean append = true;
				// Past 5 MB (5 * 1024 * 1024 bytes) the file is truncated instead of appended to.
				if (f.length() > (1024 * 1024 * 5))
					append = false;
				logFileS = new FileOutputStream(f, append);

				logFileS
						.write("\n======>>>>>>>>>>>>>New session<<<<<<<<<<<<<<======\n"
								.getBytes());
			}
		} catch (Exception e) {
			closeFile();
			UmsLog.error(e);
		}
	}

	private static void closeFile() {
		try {
			if (logFileS != null)
				logFileS.close();
		} catch (IOException e) {
		}
		logFileS = null;
	}

	@Override
	public void setFileOutput(boolean out) {
		logfile = out;
		this.init();
	}

}
