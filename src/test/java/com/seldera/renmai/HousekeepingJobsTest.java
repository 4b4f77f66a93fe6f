/*
 * Checks two side jobs of the application: the launcher shortcut is broadcast only on the first
 * launch, and the oldest avatars are deleted from the cache when a screen-off broadcast arrives.
 * Both use the application Robolectric creates for each test.
 */
package com.seldera.renmai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.seldera.renmai.util.Function_Utility;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The first launch's home-screen shortcut, and the avatar cache trimmed when the screen goes off. */
public class HousekeepingJobsTest extends JobTest {

	/**
	 * From every broadcast the application sent, keeps only those with the launcher's
	 * install-shortcut action.
	 */
	private static List<Intent> shortcuts(Application app) {
		List<Intent> l = new ArrayList<Intent>();
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction()))
				l.add(i);
		return l;
	}

	@Test
	public void shortcutOnlyOnTheFirstLaunch() {
		Application app = RuntimeEnvironment.getApplication();
		List<Intent> sent = shortcuts(app);
		assertEquals(1, sent.size());
		Intent open = sent.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(RenMaiActivity.class.getName(), open.getComponent().getClassName());
		// A second onCreate on the same application must not add another shortcut, so the count
		// stays at one.
		app.onCreate(); // the next launch
		assertEquals(1, shortcuts(app).size());
	}

	@Test
	public void screenOffTrimsAnOversizedAvatarCache() throws Exception {
		// without an SD card the cache may hold 2 MB; four 1 MB avatars: the two oldest go
		File[] avatars = new File[4];
		long now = System.currentTimeMillis();
		for (int i = 0; i < 4; i++) {
			avatars[i] = new File(Function_Utility.getUserAvatar("u" + i));
			try (RandomAccessFile f = new RandomAccessFile(avatars[i], "rw")) {
				f.setLength(1024 * 1024);
			}
			// Avatar 0 is four minutes old and avatar 3 one minute old, so 0 and 1 are the oldest.
			avatars[i].setLastModified(now - (4 - i) * 60000L);
		}
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Idling the main looper delivers the broadcast; the deletion may finish later, hence the
		// wait.
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> !avatars[0].exists() && !avatars[1].exists());
		assertTrue(avatars[2].exists() && avatars[3].exists());
	}
}
