/*
 * Checks crash reporting end to end. After login, an exception thrown on a plain thread is written
 * to exp.txt under the app root path and sent to the test server. The next start of RenMaiActivity
 * sends the file again and removes it. The second case installs its own default handler before the
 * program starts and checks that the exception still reaches it once.
 */
package com.seldera.renmai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seldera.renmai.util.Function_Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/** An uncaught exception is written to exp.txt and sent; the next start sends the file again and drops it. */
public class CrashReportJobTest extends JobTest {
	/**
	 * Taken when each test instance is made, before the program installs its handler, and restored
	 * after each case so every case starts with the same default handler.
	 */
	final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void restoreHandler() {
		Thread.setDefaultUncaughtExceptionHandler(before);
	}

	@Test
	public void crashIsReportedAndSentAtTheNextStart() throws Exception {
		server.addUser("13800000032", "secret", "Zhou Yi", "Acme", "Driver");
		login("13800000032", "secret");
		// The thread is named worker so the report's first line can be matched; join returns only
		// after the uncaught-exception handler has run on that thread.
		Thread crash = new Thread(() -> {
			throw new IllegalStateException("boom");
		}, "worker");
		crash.start();
		crash.join();
		File exp = new File(Function_Utility.getAppRootPath() + "exp.txt");
		assertTrue(exp.exists());
		waitFor(() -> server.crashes().size() == 1);
		assertTrue(server.crashes().get(0).contains("uncaughtException in Thread :worker\njava.lang.IllegalStateException: boom"));

		Robolectric.buildActivity(RenMaiActivity.class).setup();
		// The second report comes from the new start, and exp.txt must be gone once it is sent.
		waitFor(() -> server.crashes().size() == 2 && !exp.exists());
		assertTrue(server.crashes().get(1).contains("IllegalStateException: boom"));
	}

	@Test
	public void crashGoesOnToThePlatformHandler() throws Exception {
		// the platform's handler, which ends the process
		final List<Throwable> passed = new ArrayList<Throwable>();
		// Records the exception instead of ending the process, so the test can count the passes.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> passed.add(e));
		server.addUser("13800000033", "secret", "Qian Er", "Acme", "Driver");
		login("13800000033", "secret");
		Robolectric.buildActivity(RenMaiActivity.class).setup(); // a second start sets its handler again
		Thread crash = new Thread(() -> {
			throw new IllegalStateException("boom");
		}, "worker");
		crash.start();
		crash.join();
		// Exactly one pass is expected, although the program started twice.
		assertEquals(1, passed.size());
		waitFor(() -> server.crashes().size() == 1);
	}
}
