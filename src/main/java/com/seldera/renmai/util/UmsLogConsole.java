/*
 * A fallback log back end that prints every level the same way to standard output: an HH:mm:ss
 * time in GMT+8, the tag in brackets, then the message. init and setFileOutput do nothing.
 */
package com.seldera.renmai.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class UmsLogConsole implements UmsLog.logOutput {

	private SimpleDateFormat format = null;

	private synchronized void print(String tag, String info) {

		// The formatter is built on the first print. synchronized keeps the SimpleDateFormat,
		// which is not thread-safe, to one thread at a time.
		if (format == null) {
			String fromFormat = "HH:mm:ss";
			format = new SimpleDateFormat(fromFormat);
			TimeZone zone = TimeZone.getTimeZone("GMT+8");
			format.setTimeZone(zone);
		}
		Date myDate = new Date();
		String time = format.format(myDate);
		System.out.println(time + "[" + tag + "]" + info);

	}

	@Override
	public void info(String tag, String info) {
		print(tag, info);

	}

	@Override
	public void error(String tag, String info) {
		print(tag, info);
	}

	@Override
	public void debug(String tag, String info) {
		print(tag, info);
	}

	@Override
	public void warn(String tag, String info) {
		print(tag, info);
	}

	@Override
	public void init() {
	}

	@Override
	public void setFileOutput(boolean out) {
	}
}
