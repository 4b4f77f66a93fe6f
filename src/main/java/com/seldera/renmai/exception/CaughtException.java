/*
 * Records crashes that no code caught: a default handler builds a text report for each one,
 * appends it to a file under the app root and tries to send it at once through the data engine. A
 * later call to sendUnCaughtException reads the whole file back and sends it again, deleting the
 * file only when the engine reports success. The constructor has to run first, because it sets the
 * static file that the save, send and delete methods share.
 */
package com.seldera.renmai.exception;

import com.seldera.renmai.RenMaiApplicataion;
import com.seldera.renmai.data.RenMaiDataEngine;
import com.seldera.renmai.util.Function_Utility;
import com.seldera.renmai.util.UmsLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CaughtException {
	String filepath;
	static File mFileSaveEx;

	public CaughtException() {
		// The file sits in a static field, so the latest instance decides where every static
		// method reads and writes.
		filepath = Function_Utility.getAppRootPath() + "exp.txt";
		mFileSaveEx = new File(filepath);
	}
	
	/**
	 * Each crash goes on to the handler that was the default before, so the platform's own handler
	 * still ends the process; a handler set by an earlier call saves, sends and passes it on itself.
	 */
	public static void catchUncaughtEx() {
		final Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(
				new Thread.UncaughtExceptionHandler() {
					@Override
					public void uncaughtException(Thread thread,
							Throwable ex) {
						if (old != null && old.getClass() == getClass()) {
							old.uncaughtException(thread, ex);
							return;
						}
						final StackTraceElement[] elements = ex.getStackTrace();
						StringBuilder sBuilder = new StringBuilder();
						long ts = System.currentTimeMillis();
						String pattern = "====yyyy-MM-dd HH:mm:ss====";
						SimpleDateFormat format = new SimpleDateFormat(
								pattern);
						// Report layout: the version and a timestamp, then the thread name, the
						// exception's own text, and one stack frame per line.
						sBuilder.append("\n====Version: " + RenMaiApplicataion.CURRENT_APK_VERSION).append(format.format(new Date(ts)))
								.append("\nuncaughtException in Thread :")
								.append(thread.getName()).append("\n")
								.append(ex.toString()).append("\n");
						for (StackTraceElement element : elements) {
							sBuilder.append(element.toString()).append("\n");
						}
						UmsLog.error("UNC", sBuilder.toString());
						 String exception = sBuilder.toString();
						
						// Saving comes before sending, so the report stays on disk if the send
						// fails or the process ends first.
						saveUnCaughtException(exception);
						RenMaiDataEngine engine = RenMaiDataEngine.getRenMaiDataEngine();
						engine.sendUncaughtException(exception);
						if (old != null)
							old.uncaughtException(thread, ex);
					}
				});
	}

	public static void sendUnCaughtException() {
		// There is nothing to send when no instance has set the file or no crash has been saved
		// yet.
		if(mFileSaveEx!= null && mFileSaveEx.exists()) {
			StringBuilder sBuilder = new StringBuilder();
			try {
				InputStream is = new FileInputStream(mFileSaveEx);
				byte[] b = new byte[8192];
				try {
					while(true) {
						int len = is.read(b);
						if(len == -1) {
							break;
						}
						String temp = new String(b, 0, len);
						sBuilder.append(temp);
					}
					is.close();
					RenMaiDataEngine engine = RenMaiDataEngine.getRenMaiDataEngine();
					// After a failed send the file is kept, so the next call sends every stored
					// report again.
					boolean bsent = engine.sendUncaughtException(sBuilder.toString());
					if(bsent)
						deleteUnCaughtException();
				} catch (IOException e) {
					UmsLog.error(e);
				}
			} catch (FileNotFoundException e) {
				UmsLog.error(e);
			}
		}
	}
	public static void saveUnCaughtException(String exception) {
		if(!mFileSaveEx.exists()) {
			try {
				mFileSaveEx.createNewFile();
			} catch (IOException e) {
				UmsLog.error(e);
			}
		}
		try {
			// Opened in append mode, so each crash adds to earlier unsent reports instead of
			// replacing them.
			OutputStream os = new FileOutputStream(mFileSaveEx, true);
			try {
				os.write(exception.getBytes());
				os.flush();
				os.close();
			} catch (IOException e) {
				UmsLog.error(e);
			}
		} catch (FileNotFoundException e) {
			UmsLog.error(e);
		}
	}
	
	public static void deleteUnCaughtException() {
		mFileSaveEx.delete();
	}
	
}
