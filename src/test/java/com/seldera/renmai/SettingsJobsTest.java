/*
 * Each test starts from a logged-in user who opened settings through the main menu. It then works
 * a settings dialog and waits until both the test server and the app's stored values show the
 * change. accountForm opens one item of the account dialog and hands back its form, and fill types
 * into the form's leading text fields by child position, so the tests depend on that child order.
 */
package com.seldera.renmai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings (main screen menu → RenmaiSettingActivity): privacy, password, new mobile. */
public class SettingsJobsTest extends JobTest {
	/**
	 * The account's mobile, used both to register and to look up the account's state on the
	 * server.
	 */
	static final String MOBILE = "13800000013";
	int uid;
	RenmaiSettingActivity settings;

	@Before
	public void openSettings() throws Exception {
		// uid is kept so the mobile-binding test can check that the new number maps to the same
		// account.
		uid = server.addUser(MOBILE, "secret", "Han Meimei", "Acme", "Manager");
		RenMaiActivity main = login(MOBILE, "secret");
		shadowOf(main).clickMenuItem(RenMaiActivity.RENMAI_SETTING);
		// The menu click only records the settings intent; the activity is built from it here so
		// it receives the same extras.
		Intent intent = shadowOf(main).getNextStartedActivity();
		settings = Robolectric.buildActivity(RenmaiSettingActivity.class, intent).setup().get();
	}

	/** Picks an item of the account dialog and returns the form of the dialog it opens. */
	private ViewGroup accountForm(int item) {
		settings.findViewById(R.id.account_set).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	/**
	 * Precondition: the first texts.length children of form are TextViews; child i receives
	 * texts[i].
	 */
	private static void fill(ViewGroup form, String... texts) {
		for (int i = 0; i < texts.length; i++)
			((TextView) form.getChildAt(i)).setText(texts[i]);
	}

	@Test
	public void privacyIsSavedOnTheServer() throws Exception {
		settings.findViewById(R.id.privacy_set).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// lay the list out: its rows take their ticks from the stored settings as they are drawn
		View decor = dialog.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		shadowOf(dialog).clickOnItem(0); // searchable: on → off
		shadowOf(dialog).clickOnItem(2); // open card: off → on
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The server keeps privacy as three space-separated booleans. After the two clicks, the
		// first value is false, the second keeps its true and the third is now true.
		waitFor(() -> "false true true".equals(server.privacyOf(MOBILE)));
		waitFor(() -> RenMaiApplicataion.getIsOpen());
		assertFalse(RenMaiApplicataion.getAllowSearch());
	}

	@Test
	public void passwordChangeNeedsTheOldOne() throws Exception {
		ViewGroup form = accountForm(1);
		fill(form, "wrong", "newpass1", "newpass1");
		// Child 3 of the password form is its submit button, after the three text fields.
		form.getChildAt(3).performClick();
		waitFor(() -> settings.getString(R.string.passwd_seterr).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("secret", server.passwordOf(MOBILE));

		form = accountForm(1);
		fill(form, "secret", "newpass1", "newpass1");
		form.getChildAt(3).performClick();
		waitFor(() -> "newpass1".equals(server.passwordOf(MOBILE)));
		waitFor(() -> "newpass1".equals(RenMaiApplicataion.getPasswd()));
	}

	@Test
	public void newMobileIsBoundWithItsCode() throws Exception {
		final String mobile = "13900000013";
		ViewGroup form = accountForm(0);
		fill(form, mobile);
		form.getChildAt(3).performClick(); // get the code
		waitFor(() -> server.lastAuthCode(mobile) != null);
		fill(form, mobile, server.lastAuthCode(mobile));
		form.getChildAt(4).performClick(); // submit
		waitFor(() -> server.uidOf(mobile) == uid);
		waitFor(() -> mobile.equals(RenMaiApplicataion.getRegPbNum()));
	}
}
