/*
 * A static logging facade that forwards messages to a single logOutput back end chosen by
 * initFile. That back end is UmsLogAndroid when android.util.Log can be loaded, and console
 * printing otherwise. Until initFile runs, sd stays null and every log call is dropped silently.
 * All level flags take their value from logflag, and calls without a tag use "umslog".
 */
package com.seldera.renmai.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class UmsLog {


	private static boolean logflag = true;

	static private boolean debug = logflag;

	static private boolean info = logflag;

	static private boolean error = logflag;

	static private boolean warn = logflag;

	/**
	 * Starts false. initFile sets it, so later calls neither rebuild nor re-initialise the back
	 * end.
	 */
	static private boolean init = !logflag;

	static public interface logOutput {
		public void error(String tag, String info);

		public void info(String tag, String info);

		public void warn(String tag, String info);

		public void debug(String tag, String info);

		public void init();

		public void setFileOutput(boolean out);
	};

	private static logOutput sd = null;

	public static void initFile() {
		if (init == true)
			return;
		if (sd == null) {
			try {
				// On a plain JVM this class is missing, so the console back end is used instead.
				// Any failure to load or instantiate the Android back end falls back the same way.
				Class.forName("android.util.Log");
				Class<?> outputClass = Class
						.forName("com.seldera.renmai.util.UmsLogAndroid");
				sd = (logOutput)outputClass.newInstance();

			} catch (Exception e) {
				System.err.println("UMS:Use Console Log");
				sd = new UmsLogConsole();
			}
		}
		sd.init();
		init = true;
		return;
	}

	private static String getCurrentMethod() {
		StringBuffer sb = new StringBuffer();
		StackTraceElement stacks[] = (new Throwable()).getStackTrace();
		sb.append("").append(stacks[3].getClassName()).append(".").append(
				stacks[3].getMethodName()).append("");
		return sb.toString();
	}

	private static String getStackTrace(Throwable aThrowable) {
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		// Renders the full trace, causes included, as one string for the back end.
		aThrowable.printStackTrace(printWriter);
		return result.toString();
	}
	
	public static void printStackTrace(){
		// Logs the current call stack at debug level, using a Throwable created here.
		debug(getStackTrace(new Throwable()));
	}

	public static void error(Exception e) {
		if (error && sd != null)
			sd.error("umslog", getStackTrace(e));
	}

	public static void error(String e) {
		if (error && sd != null)
			sd.error("umslog", e);
	}

	public static void info(String e) {
		if (info && sd != null)
			sd.info("umslog", e);
	}

	public static void debug(String e) {
		if (debug && sd != null)
			sd.debug("umslog", e);
	}

	public static void warn(String e) {
		if (warn && sd != null)
			sd.warn("umslog", e);
	}

	public static void info(String tag, String e) {
		if (info && sd != null)
			sd.info(tag, e);
	}

	public static void error(String tag, String e) {
		if (error && sd != null)
			sd.error(tag, e);
	}

	public static void warn(String tag, String e) {
		if (warn && sd != null)
			sd.warn(tag, e);
	}

	public static void debug(String tag, String e) {
		if (debug && sd != null)
			sd.debug(tag, e);
	}

	public static void setFileOutput(boolean out) {
		if (sd != null)
			sd.setFileOutput(out);
	}
}
