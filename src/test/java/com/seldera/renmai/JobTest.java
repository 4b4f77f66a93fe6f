package com.seldera.renmai;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.RenmaiServer;

/**
 * Base of the job tests: the server replacement on a loopback address (127.0.0.1, or the
 * renmai.host property), the app's host setting pointed at it, and the program's own start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
	/**
	 * Set the renmai.host property to use another loopback address.
	 */
	protected static final String HOST = System.getProperty("renmai.host", "127.0.0.1");
	protected RenmaiServer server;
	/** The activity login(...) started last. */
	protected ActivityController<RenMaiActivity> started;

	@Before
	public void startServer() throws Exception {
		// The app's statics outlive the host's application from one test to the next.
		RenMaiApplicataion.setCookieStore(null);
		RenmaiMsgAutoFetch.mbShortT = false;
		// This also keeps a handler installed during one test from being chained into the next.
		Thread.setDefaultUncaughtExceptionHandler(null); // RenMaiActivity's crash handler passes crashes on to it
		// Each test gets a fresh server, which is stopped in stopServer.
		server = RenmaiServer.start(HOST);
		RenMaiApplicataion.setHost(HOST);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Runs the main looper, its clock included (the views' delayed posts), until cond holds; the
	 * app's worker threads run for real meanwhile.
	 */
	protected static void waitFor(Callable<Boolean> cond) throws Exception {
		// 200 rounds, each 50 ms of looper clock plus a 50 ms sleep, allow about 10 s of looper
		// time and 10 s of real time before failing.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (cond.call())
				return;
			// The sleep gives the worker threads real time to make progress between checks.
			Thread.sleep(50);
		}
		fail("timed out");
	}

	protected static boolean shown(RenMaiActivity activity, int id) {
		View v = activity.findViewById(id);
		return v != null && v.isShown();
	}

	/**
	 * Sets the text directly, so no key events are delivered.
	 */
	protected static void type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
	}

	/** Starts the program and logs in through its login screen; returns it on the main screen. */
	protected RenMaiActivity login(String mobile, String passwd) throws Exception {
		// Each call starts a new RenMaiActivity and overwrites started.
		started = Robolectric.buildActivity(RenMaiActivity.class).setup();
		final RenMaiActivity activity = started.get();
		// This click brings up the login form.
		activity.findViewById(R.id.login_id).performClick();
		View form = activity.findViewById(R.id.login_view);
		type(form, R.id.login_moblie, mobile);
		type(form, R.id.login_pass, passwd);
		form.findViewById(R.id.login_btn).performClick();
		// The main view is shown only when login has succeeded.
		waitFor(() -> shown(activity, R.id.main_view));
		return activity;
	}
}
