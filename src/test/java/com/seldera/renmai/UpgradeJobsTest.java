/*
 * Tests the about screen, reached through login, the main menu and settings: the version label,
 * the upgrade check against the test server and the APK download that follows. Most results arrive
 * from background work, so the tests poll for a dialog, toast or file. One test replaces the
 * server with a plain HttpServer that answers 503 on the same host and port 80. Another uses
 * reflection on the server's private store to make a download fail once and then succeed.
 */
package com.seldera.renmai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.seldera.renmai.data.RenMaiDataEngine;
import com.seldera.renmai.util.Function_Utility;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.RenmaiServer;

/** About (settings → about): the version, the upgrade check and download, the guide. */
public class UpgradeJobsTest extends JobTest {
	/**
	 * A mobile used only here, which openAbout registers afresh in every test.
	 */
	static final String MOBILE = "13800000031";

	/** Logs in, opens the settings from the main screen's menu, then the about screen. */
	private RenMaiAboutActivity openAbout() throws Exception {
		server.addUser(MOBILE, "secret", "Lin Tao", "Acme", "Clerk");
		RenMaiActivity main = login(MOBILE, "secret");
		// Each click only records the next intent; the next activity is built from that intent by
		// hand.
		shadowOf(main).clickMenuItem(RenMaiActivity.RENMAI_SETTING);
		RenmaiSettingActivity settings = Robolectric
				.buildActivity(RenmaiSettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		settings.findViewById(R.id.about_set).performClick();
		return Robolectric.buildActivity(RenMaiAboutActivity.class, shadowOf(settings).getNextStartedActivity())
				.setup().get();
	}

	@Test
	public void upgradeIsFoundAndDownloaded() throws Exception {
		// Both download tests set this before opening the screen; the other tests leave the
		// storage state as it is.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		RenMaiAboutActivity about = openAbout();
		// A 20000-byte body with distinct first and last bytes, so a truncated or shifted copy
		// fails the byte comparison.
		final byte[] apk = new byte[20000];
		apk[0] = 'P';
		apk[19999] = 'K';
		server.setUpgrade("RenMai", "1.0.8", "Faster start", "http://" + HOST + "/apk/renmai-1.0.8.apk", "", apk);
		about.findViewById(R.id.about_upgrade).performClick();
		// the offer: its button downloads, as the file isn't there yet
		final String download = about.getString(R.string.download);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && download
				.equals(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText()));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		final File file = new File(Function_Utility.getDownLoadApkFullPath("renmai-1.0.8.apk"));
		final NotificationManager nm = (NotificationManager) about.getSystemService(Context.NOTIFICATION_SERVICE);
		// The download counts as finished once the file reaches all 20000 bytes and a notification
		// with ticker text exists; only then is the content compared.
		waitFor(() -> file.length() == apk.length && !shadowOf(nm).getAllNotifications().isEmpty()
				&& shadowOf(nm).getAllNotifications().get(0).tickerText != null);
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		// the finished download's notification opens the installer on the file
		Notification done = shadowOf(nm).getAllNotifications().get(0);
		// getSavedIntent reads back the intent wrapped by the notification's PendingIntent.
		Intent install = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(file.getPath(), install.getData().getPath());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void aDownloadTheServerRefusesCanBeTriedAgain() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		RenMaiAboutActivity about = openAbout();
		final byte[] apk = new byte[3000];
		final String url = "http://" + HOST + "/apk/renmai-1.0.9.apk";
		server.setUpgrade("RenMai", "1.0.9", "", url, "", apk);
		// Reflection reaches RenmaiServer's private store and then its files map, which is keyed
		// by file name.
		Field field = RenmaiServer.class.getDeclaredField("store");
		field.setAccessible(true);
		Object store = field.get(server);
		field = store.getClass().getDeclaredField("files");
		field.setAccessible(true);
		((Map<?, ?>) field.get(store)).remove("renmai-1.0.9.apk"); // not there yet: its download answers 404
		final RenMaiDataEngine engine = RenMaiDataEngine.getRenMaiDataEngine();
		AlertDialog offer = offer(about);
		// The lock is held only across the click and the wait, so isDownloading(url) is seen true
		// before the 404 can end the download.
		synchronized (store) { // the server answers once the download has begun
			offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor(() -> engine.isDownloading(url));
		}
		// The failed download has to end before the retry; the test waits on the engine's state,
		// not on any message.
		waitFor(() -> !engine.isDownloading(url));

		// Calling setUpgrade again with the same bytes puts the file back into the store, so the
		// second offer's download gets all 3000 bytes.
		server.setUpgrade("RenMai", "1.0.9", "", url, "", apk);
		offer(about).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		final File file = new File(Function_Utility.getDownLoadApkFullPath("renmai-1.0.9.apk"));
		waitFor(() -> file.length() == apk.length);
	}

	/** Asks for the upgrade; returns the offer, whose button downloads. */
	private static AlertDialog offer(RenMaiAboutActivity about) throws Exception {
		// Clears recorded dialogs so the wait below cannot match an offer left over from an
		// earlier click.
		ShadowAlertDialog.reset();
		about.findViewById(R.id.about_upgrade).performClick();
		final String download = about.getString(R.string.download);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && download
				.equals(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void noUpgradeGivesANote() throws Exception {
		RenMaiAboutActivity about = openAbout();
		// 1.0.7 is the installed version; theInstalledVersionIsNotOffered publishes this same
		// version.
		assertEquals("1.0.7", ((TextView) about.findViewById(R.id.cur_version)).getText().toString());
		about.findViewById(R.id.about_upgrade).performClick();
		waitFor(() -> about.getString(R.string.no_upgrade).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void failedCheckClosesItsDialogAndSaysSo() throws Exception {
		RenMaiAboutActivity about = openAbout();
		// Stopping the server frees port 80 on HOST for the failing server below.
		server.stop();
		// the server's address answers with an error page
		HttpServer down = HttpServer.create(new InetSocketAddress(HOST, 80), 0);
		down.createContext("/", ex -> {
			byte[] page = "<html><body>Service unavailable</body></html>".getBytes();
			ex.sendResponseHeaders(503, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		down.start();
		try {
			about.findViewById(R.id.about_upgrade).performClick();
			waitFor(() -> about.getString(R.string.request_fail).equals(ShadowToast.getTextOfLatestToast()));
			// After the failure, the check's progress dialog must be gone from the application,
			// not left open.
			assertNull(RenMaiApplicataion.getProgressDialog());
		} finally {
			down.stop(0);
		}
	}

	@Test
	public void theInstalledVersionIsNotOffered() throws Exception {
		RenMaiAboutActivity about = openAbout();
		// Same version as the installed 1.0.7, so the check reports no upgrade instead of making
		// an offer.
		server.setUpgrade("RenMai", "1.0.7", "", "http://" + HOST + "/apk/renmai-1.0.7.apk", "", new byte[10]);
		about.findViewById(R.id.about_upgrade).performClick();
		waitFor(() -> about.getString(R.string.no_upgrade).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void theGuideOffersNoCardCreationInIntroMode() throws Exception {
		RenMaiAboutActivity about = openAbout();
		about.findViewById(R.id.umai_guide).performClick();
		RenMaiGuideActivity guide = Robolectric
				.buildActivity(RenMaiGuideActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
		// the last page's "create a card" button would start RenMaiActivity's card screen
		AdapterView<?> gallery = (AdapterView<?>) guide.findViewById(R.id.guide_gallery);
		assertEquals(View.VISIBLE, guide.mGuideView.getVisibility());
		// Builds the adapter's last page directly, without scrolling the gallery, to inspect its
		// button.
		View last = gallery.getAdapter().getView(gallery.getCount() - 1, null, gallery);
		assertEquals(View.GONE, last.findViewById(R.id.create_card_now).getVisibility());
	}
}
