/*
 * Robolectric tests that drive RenMaiActivity through the account flows against the server object
 * inherited from JobTest: registering with a code and a password, registering from a card first, a
 * code delivered by SMS broadcast, a refused login, password reset for known and unknown numbers,
 * log-out, a fresh start and a restart with a saved session. Each test clicks real views and types
 * into fields, then waits for a screen, a toast or server state. Results are checked both in the
 * UI and through RenMaiApplicataion and RenMaiDataEngine.
 */
package com.seldera.renmai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.seldera.renmai.data.RenMaiDataEngine;

/** The account jobs from the program's start: register, wrong password, reset, log out, restart. */
public class AccountTest extends JobTest {
	/**
	 * The one number every test uses; tests that need an existing account add it to the server
	 * first.
	 */
	static final String PHONE = "13800000002";

	RenMaiActivity start() {
		return Robolectric.buildActivity(RenMaiActivity.class).setup().get();
	}

	/**
	 * Compares only against the latest toast, so a matching toast followed by another one no
	 * longer counts.
	 */
	static boolean toasted(int resId) {
		return RuntimeEnvironment.getApplication().getString(resId).equals(ShadowToast.getTextOfLatestToast());
	}

	/** Pre-login "create", the mobile typed and the code requested: returns the code screen. */
	View requestCode(final RenMaiActivity activity) throws Exception {
		activity.findViewById(R.id.create_id).performClick();
		View auth = activity.findViewById(R.id.auth_view);
		type(auth, R.id.login_moblie, PHONE);
		auth.findViewById(R.id.auth_btn).performClick();
		// Waits on the server rather than the UI, so the next step can read the issued code.
		waitFor(() -> server.lastAuthCode(PHONE) != null);
		return auth;
	}

	@Test
	public void registerWithTheCodeAndAPassword() throws Exception {
		final RenMaiActivity activity = start();
		View auth = requestCode(activity);
		type(auth, R.id.login_auth, server.lastAuthCode(PHONE));
		auth.findViewById(R.id.next_btn).performClick();
		waitFor(() -> shown(activity, R.id.setpasswd_view));

		View set = activity.findViewById(R.id.setpasswd_view);
		type(set, R.id.set_pass, "pass123");
		type(set, R.id.confirm_pass, "pass123");
		set.findViewById(R.id.check_agree).performClick();
		set.findViewById(R.id.start_btn).performClick();
		waitFor(() -> shown(activity, R.id.main_view));
		assertFalse(shown(activity, R.id.renmai_welcome_view));
		// The stored user id is the server's uid in string form.
		assertEquals(String.valueOf(server.uidOf(PHONE)), RenMaiApplicataion.getUserid());
		assertTrue(RenMaiApplicataion.isFirstRegLogin()); // the first-login hints show once
		start(); // a restart with the saved session counts a login
		assertFalse(RenMaiApplicataion.isFirstRegLogin());
		// A login with the password chosen at registration must return 1, the value the other
		// login checks also expect.
		assertEquals(1, RenMaiDataEngine.getRenMaiDataEngine().sendLogin(PHONE, "pass123"));
	}

	@Test
	public void theCardFirstRegistrationKeepsTheCardThroughTheCodeScreen() throws Exception {
		final RenMaiActivity activity = start();
		activity.findViewById(R.id.login_id).performClick();
		activity.findViewById(R.id.register).performClick();
		AdapterView<?> gallery = (AdapterView<?>) activity.findViewById(R.id.guide_gallery);
		// The last guide page is built through the adapter instead of being found on screen, so no
		// paging is needed to reach its button.
		gallery.getAdapter().getView(gallery.getCount() - 1, null, gallery).findViewById(R.id.create_card_now)
				.performClick();
		View card = activity.findViewById(R.id.card_edit_view);
		EditCardTest.fill(card, R.id.card_name, "Li Lei");
		EditCardTest.fill(card, R.id.card_mobile, PHONE);
		EditCardTest.fill(card, R.id.card_company, "Acme");
		EditCardTest.fill(card, R.id.card_position, "Engineer");
		EditCardTest.fill(card, R.id.card_address, "1 Main Street");
		activity.findViewById(R.id.edit_title).findViewById(R.id.title_right_btn).performClick();
		activity.findViewById(R.id.card_pre_view).findViewById(R.id.card_button_1).performClick();
		waitFor(() -> shown(activity, R.id.auth_view));
		// the code screen's number field is empty: the number typed again and the code asked for
		View auth = activity.findViewById(R.id.auth_view);
		type(auth, R.id.login_moblie, PHONE);
		auth.findViewById(R.id.auth_btn).performClick();
		// Once the dialog closes, the company typed on the card must be on the server, which shows
		// the card outlived the code screen.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Acme", server.cardOf(PHONE).get("u_company"));
	}

	@Test
	public void theCodeArrivingBySmsGoesOnToSettingThePassword() throws Exception {
		final RenMaiActivity activity = start();
		requestCode(activity);
		// Prefix, number, then the code, in the same order the SMS text is matched.
		String body = smsPrefix() + PHONE + "的验证码是:" + server.lastAuthCode(PHONE);
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] { deliverPdu(body) });
		// Sent as a broadcast so it reaches whatever is registered for SMS_RECEIVED, as a real
		// delivery would.
		activity.sendBroadcast(sms);
		waitFor(() -> shown(activity, R.id.setpasswd_view));
	}

	@Test
	public void aWrongPasswordIsRefused() throws Exception {
		server.addUser(PHONE, "secret", "Li Lei", "Acme", "Engineer");
		final RenMaiActivity activity = start();
		activity.findViewById(R.id.login_id).performClick();
		View form = activity.findViewById(R.id.login_view);
		type(form, R.id.login_moblie, PHONE);
		type(form, R.id.login_pass, "wrong");
		form.findViewById(R.id.login_btn).performClick();
		waitFor(() -> toasted(R.string.login_fail));
		// The login form must stay visible, with the welcome view not covering it.
		waitFor(() -> shown(activity, R.id.login_view) && !shown(activity, R.id.renmai_welcome_view));
		assertFalse(shown(activity, R.id.main_view));
	}

	/** Login screen, "forgotten", the number typed and sent. */
	RenMaiActivity resetPassword(String mobile) {
		RenMaiActivity activity = start();
		activity.findViewById(R.id.login_id).performClick();
		activity.findViewById(R.id.forget_btn).performClick();
		View reset = activity.findViewById(R.id.reset_pwd_view);
		type(reset, R.id.phone_edit, mobile);
		reset.findViewById(R.id.send_reset).performClick();
		return activity;
	}

	@Test
	public void aForgottenPasswordIsResetAndSent() throws Exception {
		server.addUser(PHONE, "secret", "Li Lei", "Acme", "Engineer");
		final RenMaiActivity activity = resetPassword(PHONE);
		waitFor(() -> toasted(R.string.reset_passwd_sent) && shown(activity, R.id.login_view));
		// The new password is every digit in the last SMS, so this works only while the message
		// holds no other digits.
		String newPass = server.lastSms(PHONE).replaceAll("\\D", "");
		assertEquals(1, RenMaiDataEngine.getRenMaiDataEngine().sendLogin(PHONE, newPass));
	}

	@Test
	public void anUnknownNumberCannotBeReset() throws Exception {
		final RenMaiActivity activity = resetPassword(PHONE);
		// The number was never added to the server, so the reset screen stays open.
		waitFor(() -> toasted(R.string.not_register));
		assertTrue(shown(activity, R.id.reset_pwd_view));
	}

	@Test
	public void logOutFromTheSettings() throws Exception {
		server.addUser(PHONE, "secret", "Li Lei", "Acme", "Engineer");
		RenMaiActivity activity = login(PHONE, "secret");
		shadowOf(activity).clickMenuItem(RenMaiActivity.RENMAI_SETTING);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		RenmaiSettingActivity settings = Robolectric.buildActivity(RenmaiSettingActivity.class, intent).setup().get();
		settings.findViewById(R.id.exit_login).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		activity.onNewIntent(shadowOf(settings).getNextStartedActivity());
		assertTrue(shown(activity, R.id.pre_login_view));
		assertFalse(shown(activity, R.id.main_view));
		// Logging out also stops cookie saving, so a later start does not restore the session.
		assertFalse(RenMaiApplicataion.isCookieSaved());
		// after a log-out, the next login leaves the card (no address yet) alone
		assertNull(shadowOf(login(PHONE, "secret")).getNextStartedActivity());
	}

	@Test
	public void aFreshStartShowsThePreLoginScreen() {
		RenMaiActivity activity = start();
		assertTrue(shown(activity, R.id.pre_login_view));
		// its menu offers the settings that work without a session
		Menu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(RenMaiActivity.RENMAI_SETTING));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		RenmaiSettingActivity settings = Robolectric.buildActivity(RenmaiSettingActivity.class, intent).setup().get();
		// Account settings stay disabled while there is no session.
		assertFalse(settings.findViewById(R.id.account_set).isEnabled());
	}

	@Test
	public void aRestartWithASavedSessionGoesToTheMainScreen() throws Exception {
		server.addUser(PHONE, "secret", "Li Lei", "Acme", "Engineer");
		login(PHONE, "secret");
		// A second activity instance must reach the main screen from the session the first login
		// left.
		final RenMaiActivity again = start();
		waitFor(() -> shown(again, R.id.main_view) && !shown(again, R.id.renmai_welcome_view));
		assertFalse(shown(again, R.id.pre_login_view));
	}

	/**
	 * The start of the text authSms looks for (up to the phone number), read from the class's
	 * constant pool so the test does not repeat it: a UTF-8 entry is a 2-byte length, then the bytes.
	 */
	static String smsPrefix() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Resolved relative to this test's package, so it reads the view class beside it.
		try (InputStream in = AccountTest.class.getResourceAsStream("view/RenmaiAuthView1.class")) {
			in.transferTo(out);
		}
		byte[] cls = out.toByteArray();
		byte[] mark = "欢迎使用".getBytes(StandardCharsets.UTF_8);
		// Starts at 2 so that the two length bytes before a match can be read.
		for (int i = 2; i < cls.length - mark.length; i++) {
			if (java.util.Arrays.equals(cls, i, i + mark.length, mark, 0, mark.length)) {
				// The two bytes before the match form a big-endian byte count; 0x00 and 0x2A give
				// 42, and exactly those 42 bytes are decoded from the match on.
				int len = ((cls[i - 2] & 0xff) << 8) | (cls[i - 1] & 0xff);
				return new String(cls, i, len, StandardCharsets.UTF_8);
			}
		}
		// Fails the test when the text is not found.
		throw new AssertionError("no prefix");
	}

	/** A GSM SMS-DELIVER pdu from 10086 with a UCS-2 body. */
	static byte[] deliverPdu(String body) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// UTF-16BE uses two bytes per character, so a 20-character body gives 40, the value
		// written as the last header byte.
		byte[] ud = body.getBytes(StandardCharsets.UTF_16BE);
		// no SMSC; SMS-DELIVER; sender: 5 digits, unknown type, "10086" in swapped nibbles; PID 0;
		// DCS UCS-2; time stamp 12-01-11 12:34:56; user data length
		pdu.writeBytes(new byte[] { 0x00, 0x04, 0x05, (byte) 0x81, 0x01, (byte) 0x80, (byte) 0xF6, 0x00, 0x08,
				0x21, 0x10, 0x11, 0x21, 0x43, 0x65, 0x00, (byte) ud.length });
		pdu.writeBytes(ud);
		return pdu.toByteArray();
	}
}
