/*
 * Drives the card editor RenmaiEditCard in three uses, each opened from a tab of the main screen
 * after login: editing one's own card, pre-registering a contact's card and scanning a card with
 * the camera. fill taps an editor row, types into the dialog it opens and confirms; titleButton
 * presses the editor's title buttons. Results are then checked on the test server, in the local
 * contact data, or in the intents and toasts the editor leaves. The last case opens the Extend
 * screen on its own.
 */
package com.seldera.renmai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.seldera.renmai.data.RenMaiDataEngine;
import com.seldera.renmai.data.UserInfo;
import com.seldera.renmai.util.UseCameraActivity;

/** Jobs 6-8: edit one's own card, pre-register a card, scan a card; and the Extend screen. */
public class EditCardTest extends JobTest {
	/**
	 * The mobile number of the logged-in user in each case that logs in.
	 */
	static final String MOBILE = "13800000009";

	/** Clicks a control of a tab (by the tab's root id) and builds the activity it starts. */
	private RenmaiEditCard openEditor(RenMaiActivity main, int tab, int tabRoot, int inner, int button) {
		main.findViewById(tab).performClick();
		View root = main.findViewById(tabRoot);
		// inner is 0 when the button sits directly in the tab's root; otherwise the button is
		// looked up inside that child, as with card_title in the mine tab.
		if (inner != 0)
			root = root.findViewById(inner);
		root.findViewById(button).performClick();
		// The editor is built from the intent the click started, so its extras decide which use of
		// the editor the case gets.
		Intent started = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(RenmaiEditCard.class, started).setup().get();
	}

	/**
	 * Looks up the row anywhere in the editor's window.
	 */
	private static void fill(Activity editor, int row, String text) {
		fill(editor.getWindow().getDecorView(), row, text);
	}

	/** Taps a row of the editor under root, types into its dialog and confirms. */
	static void fill(View root, int row, String text) {
		root.findViewById(row).performClick();
		// The dialog's custom view must have the text field as its first child; idling after the
		// confirm lets posted work update the row before the next step.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Presses a title-bar button and runs the main looper's pending work, so a save or toast it
	 * causes has begun before the caller checks.
	 */
	private static void titleButton(Activity editor, int id) {
		editor.findViewById(R.id.edit_title).findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void editOwnCardSavesOnTheServer() throws Exception {
		server.addUser(MOBILE, "secret", "Li Lei", "Acme", "Engineer");
		RenMaiActivity main = login(MOBILE, "secret");
		final RenmaiEditCard editor = openEditor(main, R.id.bottom_mine, R.id.renmai_mine, R.id.card_title,
				R.id.title_left_btn);
		fill(editor, R.id.card_company, "Globex");
		fill(editor, R.id.card_address, "1 Main Street");
		titleButton(editor, R.id.title_right_btn);
		// The card is read from the server only after the editor finishes; u_name, which was not
		// edited, must keep its earlier value.
		waitFor(editor::isFinishing);
		Map<String, String> card = server.cardOf(MOBILE);
		assertEquals("Globex", card.get("u_company"));
		assertEquals("1 Main Street", card.get("u_address"));
		assertEquals("Li Lei", card.get("u_name"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the program's own graphics mode decodes the photo for real
	public void newAvatarIsUploadedWithTheCard() throws Exception {
		int uid = server.addUser(MOBILE, "secret", "Li Lei", "Acme", "Engineer");
		RenMaiActivity main = login(MOBILE, "secret");
		final RenmaiEditCard editor = openEditor(main, R.id.bottom_mine, R.id.renmai_mine, R.id.card_title,
				R.id.title_left_btn);
		fill(editor, R.id.card_address, "1 Main Street");
		editor.findViewById(R.id.card_avatar).performClick();
		// Item 1 of the avatar dialog starts the camera for result. The test writes a real 80 by
		// 80 JPEG and returns its path under the image_path extra.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // use the camera
		ShadowActivity.IntentForResult camera = shadowOf(editor).getNextStartedActivityForResult();
		File photo = new File(editor.getFilesDir(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(editor).receiveResult(camera.intent, Activity.RESULT_OK,
				new Intent().putExtra("image_path", photo.getPath()));
		titleButton(editor, R.id.title_right_btn);
		waitFor(editor::isFinishing);
		// The expected name is the uid, an underscore and the getAvatarTempTs value, then .png;
		// for example, uid 7 with 1234 gives 7_1234.png. The server must hold that file with at
		// least one byte.
		String name = uid + "_" + RenMaiApplicataion.getAvatarTempTs() + ".png";
		assertEquals(name, server.cardOf(MOBILE).get("u_avatar"));
		assertTrue(server.file(name).length > 0);
	}

	@Test
	public void emptyRequiredFieldIsRefused() throws Exception {
		server.addUser(MOBILE, "secret", "Li Lei", "Acme", "Engineer");
		RenMaiActivity main = login(MOBILE, "secret");
		RenmaiEditCard editor = openEditor(main, R.id.bottom_mine, R.id.renmai_mine, R.id.card_title,
				R.id.title_left_btn);
		fill(editor, R.id.card_company, "Globex");
		titleButton(editor, R.id.title_right_btn); // the address is still empty
		// The save is refused with the necessary_field_empty toast, the editor stays open, and the
		// server keeps Acme as the company.
		assertEquals(editor.getString(R.string.necessary_field_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
		assertEquals("Acme", server.cardOf(MOBILE).get("u_company"));
	}

	/** The editor as UserMainView opens it before any card was stored: Back asks for the fields. */
	@Test
	public void backWithNothingStoredAsksForTheRequiredFields() {
		// With no intent and no stored card, the left title button gives the same toast as a
		// refused save and does not finish the editor.
		RenmaiEditCard editor = Robolectric.buildActivity(RenmaiEditCard.class).setup().get();
		titleButton(editor, R.id.title_left_btn);
		assertEquals(editor.getString(R.string.necessary_field_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
	}

	@Test
	public void preRegisterAddsAnUnregisteredContact() throws Exception {
		server.addUser(MOBILE, "secret", "Li Lei", "Acme", "Engineer");
		RenMaiActivity main = login(MOBILE, "secret");
		// The Extend tab's pre_register button opens the editor, and all five rows are filled
		// before saving.
		final RenmaiEditCard editor = openEditor(main, R.id.bottom_expand, R.id.extend_main, 0, R.id.pre_register);
		fill(editor, R.id.card_name, "Han Meimei");
		fill(editor, R.id.card_mobile, "13900000002");
		fill(editor, R.id.card_company, "Initech");
		fill(editor, R.id.card_position, "Manager");
		fill(editor, R.id.card_address, "2 High Street");
		titleButton(editor, R.id.title_right_btn);
		waitFor(editor::isFinishing);
		// The new card is on the server under its mobile number, and the contact is in the local
		// friend list with u_notreg "1". The loop keeps the last match, and the assertion needs at
		// least one to exist.
		assertEquals("Han Meimei", server.cardOf("13900000002").get("u_name"));
		UserInfo found = null;
		for (UserInfo u : RenMaiDataEngine.getRenMaiDataEngine().getContactDataManager().getAllFriendInfos())
			if ("13900000002".equals(u.u_mobile))
				found = u;
		assertEquals("1", found.u_notreg);
		// the editor opens again for the next card
		assertEquals("pre_register", shadowOf(editor).getNextStartedActivity().getStringExtra("pre_register"));
	}

	@Test
	public void cardScanOpensTheCameraAndThePreRegisterEditor() throws Exception {
		server.addUser(MOBILE, "secret", "Li Lei", "Acme", "Engineer");
		RenMaiActivity main = login(MOBILE, "secret");
		// card_scan sits directly in the mine tab's root, so inner is 0.
		RenmaiEditCard editor = openEditor(main, R.id.bottom_mine, R.id.renmai_mine, 0, R.id.card_scan);
		ShadowActivity.IntentForResult camera = shadowOf(editor).getNextStartedActivityForResult();
		// The editor starts UseCameraActivity for result at once with request code 5001; in this
		// use the avatar row is gone and the name row starts empty.
		assertEquals(UseCameraActivity.class.getName(), camera.intent.getComponent().getClassName());
		assertEquals(5001, camera.requestCode);
		assertEquals(View.GONE, editor.findViewById(R.id.card_avatar).getVisibility());
		assertEquals("", ((TextView) editor.findViewById(R.id.card_name).findViewById(R.id.btn_content)).getText()
				.toString());
	}

	@Test
	public void extendScreenClosesWithItsLeftButton() {
		// Built with no intent, the Extend screen shows extend_main, and its left title button
		// finishes it.
		RenmaiExtendActivity extend = Robolectric.buildActivity(RenmaiExtendActivity.class).setup().get();
		assertTrue(extend.findViewById(R.id.extend_main).isShown());
		extend.findViewById(R.id.extend_title).findViewById(R.id.title_left_btn).performClick();
		assertTrue(extend.isFinishing());
	}
}
