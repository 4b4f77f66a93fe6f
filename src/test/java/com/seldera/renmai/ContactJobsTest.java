/*
 * Runs contact, card and group jobs end to end against the test server from JobTest. Each case
 * logs in as ME, whose only friend after setup is FRIEND, and drives the screens through clicks,
 * dialogs and Robolectric activity builds. It then checks what the screens show and what the
 * server holds. The private helpers at the end chain these steps: contactTab waits for the loaded
 * friend, openCard builds the card that a row click starts, and groupWithTheFriend uses
 * groupAction, answer and pickFirstAndConfirm to make a group that holds FRIEND. Many screens
 * update after background work, so results are read through waitFor rather than at once.
 */
package com.seldera.renmai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import com.seldera.renmai.data.GroupData;
import com.seldera.renmai.data.GroupDataManager;
import com.seldera.renmai.data.UserInfo;
import com.seldera.renmai.util.StringUtils;

import java.util.Collections;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Contacts, a contact's card, groups and one's own card, each from the program's start. */
public class ContactJobsTest extends JobTest {
	/**
	 * FRIEND is the one contact in the list after setup, so row 0 of the contact list is her
	 * unless a case adds another user.
	 */
	static final String ME = "13800000011", FRIEND = "13800000012";

	/**
	 * Runs before each case, so every case starts with both users registered and befriended on the
	 * server; ME's card also carries an address.
	 */
	@Before
	public void twoFriends() {
		server.addUser(ME, "secret", "Li Lei", "Acme", "Engineer");
		server.setCard(ME, "u_address", "1 Main Road");
		server.addUser(FRIEND, "secret", "Han Meimei", "Beta", "Manager");
		server.makeFriends(ME, FRIEND);
	}

	@Test
	public void contactsLoadAndACardOpens() throws Exception {
		RenMaiActivity main = contactTab();
		ListView list = (ListView) main.findViewById(R.id.contact_list);
		View tab = main.findViewById(R.id.renmai_contact);
		assertFalse(tab.findViewById(R.id.clear_img).isShown()); // until text is typed
		// Setting the text filters the list: "zzz" matches no name, so the count drops to 0, and
		// clearing the text brings back the one friend.
		type(tab, R.id.search_edit, "zzz");
		assertEquals(0, list.getAdapter().getCount());
		type(tab, R.id.search_edit, "");
		assertEquals(1, list.getAdapter().getCount());

		Activity card = openCard(main, list);
		assertTrue(((TextView) card.findViewById(R.id.card_name)).getText().toString().startsWith("Han Meimei"));
		// card_table opens a dialog whose first item must start ACTION_DIAL with tel: followed by
		// FRIEND's number.
		card.findViewById(R.id.card_table).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent dial = shadowOf(card).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + FRIEND, dial.getDataString());

		// The third user becomes ME's friend only on the server; the list grows to 2 only after
		// the refresh menu item reloads it.
		server.addUser("13800000013", "secret", "Wei Hua", "Delta", "Buyer");
		server.makeFriends(ME, "13800000013");
		shadowOf(main).clickMenuItem(100); // refresh
		waitFor(() -> list.getAdapter().getCount() == 2);
	}

	@Test
	public void dragSwapsTwoGroups() throws Exception {
		RenMaiActivity main = contactTab();
		// as a finger's taps leave it: touch mode, the search field focused
		main.getWindow().getDecorView().getViewRootImpl().touchModeChanged(true);
		main.findViewById(R.id.renmai_contact).findViewById(R.id.search_edit).requestFocus();
		main.findViewById(R.id.contact_title).findViewById(R.id.title_left_btn).performClick();
		// Runs the work posted by the title button, so the group list is shown and laid out before
		// its rows are read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView groups = (ListView) main.findViewById(R.id.group_list);
		assertTrue(groups.isShown());
		Object first = groups.getAdapter().getItem(0), second = groups.getAdapter().getItem(1);
		// Rows 0 and 1 are touched 2 px below their tops. The up event is timed at the long-press
		// timeout plus 100 ms after the down and lands on the second row, with no move events in
		// between.
		View a = groups.getChildAt(0), b = groups.getChildAt(1);
		long down = SystemClock.uptimeMillis();
		groups.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, a.getTop() + 2, 0));
		groups.dispatchTouchEvent(MotionEvent.obtain(down, down + ViewConfiguration.getLongPressTimeout() + 100,
				MotionEvent.ACTION_UP, 5, b.getTop() + 2, 0));
		// After the gesture the adapter holds the two groups in swapped order.
		assertEquals(second, groups.getAdapter().getItem(0));
		assertEquals(first, groups.getAdapter().getItem(1));
	}

	@Test
	public void aRequestersCardShowsTheCommonFriends() throws Exception {
		// Zhao Gang is a friend of FRIEND but not of ME, so FRIEND is the one friend they share
		// and common_friend_list must end with exactly one child.
		server.addUser("13800000014", "secret", "Zhao Gang", "Omega", "Boss");
		server.makeFriends("13800000014", FRIEND);
		RenMaiActivity main = login(ME, "secret");
		// as a card-exchange request in the message list opens it
		Intent intent = new Intent(main, RenMaiCardActivity.class).putExtra("type", "req_exchange")
				.putExtra("uid", String.valueOf(server.uidOf("13800000014")));
		RenMaiCardActivity card = Robolectric.buildActivity(RenMaiCardActivity.class, intent).setup().get();
		ViewGroup common = (ViewGroup) card.findViewById(R.id.common_friend_list);
		waitFor(() -> common.getChildCount() == 1);
		assertTrue(((TextView) card.findViewById(R.id.card_name)).getText().toString().startsWith("Zhao Gang"));
	}

	@Test
	public void notesAndGroupsSavedReachTheServer() throws Exception {
		RenMaiActivity main = contactTab();
		Activity card = openCard(main, (ListView) main.findViewById(R.id.contact_list));
		type(card, R.id.edit_notes, "met at the fair");
		// option_3 opens the group choice dialog. The first group's name is read so it can be
		// matched in the server's group_name, which wraps each group in group tags.
		card.findViewById(R.id.option_3).performClick();
		AlertDialog groups = ShadowAlertDialog.getLatestAlertDialog();
		String first = groups.getListView().getAdapter().getItem(0).toString();
		shadowOf(groups).clickOnItem(0);
		groups.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button saves notes and groups together; the server's contact record is
		// polled until the notes arrive.
		waitFor(() -> server.contactOf(ME, FRIEND).get("notes").equals("met at the fair"));
		assertTrue(server.contactOf(ME, FRIEND).get("group_name").contains("<group>" + first + "</group>"));
	}

	@Test
	public void aContactIsDeleted() throws Exception {
		RenMaiActivity main = contactTab();
		final ListView list = (ListView) main.findViewById(R.id.contact_list);
		// The context-menu info names row 0, which is FRIEND, and the confirm dialog's positive
		// button follows. Her row must leave the list, and the server must drop both the
		// friendship and ME's contact record of her.
		main.onContextItemSelected(new RoboMenuItem(0) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		});
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> list.getAdapter().getCount() == 0);
		assertFalse(server.areFriends(ME, FRIEND));
		assertEquals(null, server.contactOf(ME, FRIEND));
	}

	@Test
	public void theFriendPickedForDeletionIsDeletedThoughTheListRefreshesMeanwhile() throws Exception {
		RenMaiActivity main = contactTab();
		ListView list = (ListView) main.findViewById(R.id.contact_list);
		main.onContextItemSelected(new RoboMenuItem(0) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 0, 0); // Han Meimei
			}
		});
		// The confirm dialog is held while the list is rebuilt underneath it. An Ping sorts before
		// Han Meimei, so after the refresh row 0 is An Ping and Han Meimei is row 1. Confirming
		// must still delete Han Meimei, which leaves a count of 1 with An Ping kept.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		server.addUser("13800000013", "secret", "An Ping", "Delta", "Buyer"); // sorts before her
		server.makeFriends(ME, "13800000013");
		shadowOf(main).clickMenuItem(100); // refresh
		waitFor(() -> list.getAdapter().getCount() == 2);
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertFalse(server.areFriends(ME, FRIEND));
		assertTrue(server.areFriends(ME, "13800000013"));
	}

	@Test
	public void aFriendWhoLeftTheListIsStillDeletedFromTheirCard() throws Exception {
		RenMaiActivity main = contactTab();
		ListView list = (ListView) main.findViewById(R.id.contact_list);
		Activity card = openCard(main, list);
		// Only FRIEND's side is dropped on the server; after the refresh the list holds 0 rows
		// while her card stays open.
		server.dropFriends(FRIEND, ME); // she drops the contact on her side
		shadowOf(main).clickMenuItem(100); // refresh
		waitFor(() -> list.getAdapter().getCount() == 0);
		// option_4 deletes from the card. After the card finishes, 100 ms of main-looper time lets
		// any follow-up list update run, and the count must still be 0.
		card.findViewById(R.id.option_4).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> card.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void theLetterIndexFindsAContactBesideOneWithNoName() throws Exception {
		// The friend with an empty name is listed beside Han Meimei, so the list holds 2 rows.
		server.addUser("13800000013", "secret", "", "Delta", "Buyer");
		server.makeFriends(ME, "13800000013");
		RenMaiActivity main = login(ME, "secret");
		main.findViewById(R.id.bottom_contact).performClick();
		ListView list = (ListView) main.findViewById(R.id.contact_list);
		waitFor(() -> list.getAdapter().getCount() == 2);
		View bar = main.findViewById(R.id.sideBar);
		bar.layout(0, 0, 20, 270); // 27 rows of 10 px: '#', 'A', 'B', ...
		long t = SystemClock.uptimeMillis();
		// With 10 px rows, y = 85 falls in row 85 / 10 = 8; counting '#' as row 0, row 8 is 'H',
		// the first letter of Han Meimei.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 85, 0)); // 'H'
		shadowOf(Looper.getMainLooper()).idle();
		// The list's selection must move to Han Meimei, the only name starting with H, past the
		// row with no name.
		assertEquals("Han Meimei", ((UserInfo) list.getItemAtPosition(list.getSelectedItemPosition())).u_name);
	}

	@Test
	public void aGroupIsCreatedRenamedAndDismissedWithAMemberAddedAndRemoved() throws Exception {
		RenMaiActivity main = contactTab();
		main.findViewById(R.id.contact_title).findViewById(R.id.title_left_btn).performClick();
		main.findViewById(R.id.group_set).performClick();
		// The group screen is built from the intent that the group_set button started.
		RenmaiGroupActiviy groups = Robolectric
				.buildActivity(RenmaiGroupActiviy.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = (ListView) groups.findViewById(R.id.group_list);

		// title_right_btn asks for a new name; after the answer, Golf is in the local group set
		// before any member is added.
		groups.findViewById(R.id.group_title).findViewById(R.id.title_right_btn).performClick();
		answer("Golf");
		assertTrue(RenMaiApplicataion.getLoaclGroupSet().contains("Golf"));

		groupAction(groups, list, "Golf", 2); // add members
		pickFirstAndConfirm(groups);
		// Adding FRIEND is checked on the server, where her group_name must gain Golf in group
		// tags.
		waitFor(() -> server.contactOf(ME, FRIEND).get("group_name").contains("<group>Golf</group>"));

		groupAction(groups, list, "Golf", 1); // rename
		answer("Tennis");
		waitFor(() -> server.contactOf(ME, FRIEND).get("group_name").contains("<group>Tennis</group>"));
		waitFor(() -> RenMaiApplicataion.getLoaclGroupSet().contains("Tennis"));
		RuntimeEnvironment.getApplication().onCreate(); // the names outlive a restart
		assertTrue(RenMaiApplicataion.getLoaclGroupSet().contains("Tennis"));
		// The rename replaces Golf on the server rather than adding Tennis beside it.
		assertFalse(server.contactOf(ME, FRIEND).get("group_name").contains("Golf"));

		groupAction(groups, list, "Tennis", 3); // remove members
		pickFirstAndConfirm(groups);
		waitFor(() -> !server.contactOf(ME, FRIEND).get("group_name").contains("Tennis"));

		// The dismiss is confirmed by the positive button; the group must leave both the list,
		// where position gives -1, and the local set.
		groupAction(groups, list, "Tennis", 4); // dismiss
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> position(list, "Tennis") == -1);
		assertFalse(RenMaiApplicataion.getLoaclGroupSet().contains("Tennis"));
	}

	@Test
	public void groupsChangedOnACardFromAMessageKeepTheNotes() throws Exception {
		RenMaiActivity main = contactTab();
		Activity card = openCard(main, (ListView) main.findViewById(R.id.contact_list));
		type(card, R.id.edit_notes, "met at the fair");
		// The notes typed on the card opened from the contact list are saved together with group
		// 0.
		saveWithGroup(card, 0);
		waitFor(() -> server.contactOf(ME, FRIEND).get("notes").equals("met at the fair"));
		// the friend's card as a message from the friend opens it: the notes are not on screen
		Intent intent = new Intent(main, RenMaiCardActivity.class).putExtra("type", "req_exchange")
				.putExtra("uid", String.valueOf(server.uidOf(FRIEND)));
		// Saving group 1 from the message card must add that group on the server and leave the
		// notes from the first save untouched.
		String second = saveWithGroup(Robolectric.buildActivity(RenMaiCardActivity.class, intent).setup().get(), 1);
		waitFor(() -> server.contactOf(ME, FRIEND).get("group_name").contains("<group>" + second + "</group>"));
		assertEquals("met at the fair", server.contactOf(ME, FRIEND).get("notes"));
	}

	@Test
	public void aRenameTheServerMissesLeavesTheGroupAsItWas() throws Exception {
		// Golf first gets FRIEND as a member, then the server is stopped, so the rename to Chess
		// cannot reach it.
		RenmaiGroupActiviy groups = groupWithTheFriend(contactTab(), "Golf");
		server.stop();
		groupAction(groups, (ListView) groups.findViewById(R.id.group_list), "Golf", 1);
		answer("Chess");
		// The wait ends once the last dialog is closed; the member's groups, as the phone holds
		// them, must still be just Golf.
		waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(Collections.singleton("Golf"), memberGroups("Golf"));
	}

	@Test
	public void aMergeTheServerMissesLeavesBothGroupsAsTheyWere() throws Exception {
		// Tennis is made while the server runs and stays empty. Renaming Golf to Tennis, a name
		// that already exists, brings a merge prompt instead of a rename.
		RenmaiGroupActiviy groups = groupWithTheFriend(contactTab(), "Golf");
		groups.findViewById(R.id.group_title).findViewById(R.id.title_right_btn).performClick();
		answer("Tennis");
		server.stop();
		groupAction(groups, (ListView) groups.findViewById(R.id.group_list), "Golf", 1);
		answer("Tennis"); // asks to merge
		// With the server stopped, confirming the merge must change nothing on the phone: FRIEND
		// stays only in Golf and Tennis keeps 0 users.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(Collections.singleton("Golf"), memberGroups("Golf"));
		assertEquals(0, GroupDataManager.getGroupDataMananger().getGroupData("Tennis").getUserCount());
	}

	@Test
	public void theOwnCardIsRefreshedFromTheServer() throws Exception {
		// The company on the server card is changed after login, and after menu item 200
		// card_company must show the new value.
		RenMaiActivity main = login(ME, "secret");
		View card = main.findViewById(R.id.user_card_info);
		server.setCard(ME, "u_company", "Gamma Ltd");
		shadowOf(main).clickMenuItem(200);
		waitFor(() -> ((TextView) card.findViewById(R.id.card_company)).getText().toString().equals("Gamma Ltd"));

		// Each of these three clicks starts an activity, checked in turn: the card editor, the
		// editor with pre_register set to card_scan, and SendCardActivity.
		main.findViewById(R.id.renmai_mine).findViewById(R.id.title_left_btn).performClick();
		assertEquals(RenmaiEditCard.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.card_scan).performClick();
		assertEquals("card_scan", shadowOf(main).getNextStartedActivity().getStringExtra("pre_register"));
		card.findViewById(R.id.card_button_1).performClick();
		assertEquals(SendCardActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aGroupNamedWithAnAmpersandStaysOnTheCardAfterARefresh() throws Exception {
		RenMaiActivity main = contactTab();
		// The name holds '&', which the server's group_name stores in the form
		// StringUtils.escapeForXML gives, as groupWithTheFriend waits for.
		groupWithTheFriend(main, "R&D");

		final ListView list = (ListView) main.findViewById(R.id.contact_list);
		// The old item is kept by reference, so the wait can tell that the list now holds new
		// objects from the server.
		final Object before = list.getAdapter().getItem(0);
		shadowOf(main).clickMenuItem(100); // refresh: the contacts come again from the server
		waitFor(() -> list.getAdapter().getCount() == 1 && list.getAdapter().getItem(0) != before);
		Activity card = openCard(main, list);
		// With the one group R&D, the card's group field reads the name followed by a semicolon,
		// so the escaped form from the server must show as a plain '&'.
		assertEquals("R&D;", ((TextView) card.findViewById(R.id.edit_group)).getText().toString());
	}

	/** Logs in as ME, opens the Contact tab and waits for the friend from the server. */
	private RenMaiActivity contactTab() throws Exception {
		RenMaiActivity main = login(ME, "secret");
		main.findViewById(R.id.bottom_contact).performClick();
		final ListView list = (ListView) main.findViewById(R.id.contact_list);
		// Both the count and the name are checked, so the wait does not end on a list holding some
		// other single row.
		waitFor(() -> list.getAdapter().getCount() == 1
				&& ((UserInfo) list.getAdapter().getItem(0)).u_name.equals("Han Meimei"));
		return main;
	}

	/** Opens the group screen from the Contact tab, makes the group and adds the friend. */
	private RenmaiGroupActiviy groupWithTheFriend(RenMaiActivity main, String group) throws Exception {
		main.findViewById(R.id.contact_title).findViewById(R.id.title_left_btn).performClick();
		main.findViewById(R.id.group_set).performClick();
		RenmaiGroupActiviy groups = Robolectric
				.buildActivity(RenmaiGroupActiviy.class, shadowOf(main).getNextStartedActivity()).setup().get();
		groups.findViewById(R.id.group_title).findViewById(R.id.title_right_btn).performClick();
		answer(group);
		groupAction(groups, (ListView) groups.findViewById(R.id.group_list), group, 2);
		pickFirstAndConfirm(groups);
		// Waits for both sides: the server's group_name with the escaped name in group tags, and
		// the phone's group data with exactly one member.
		waitFor(() -> server.contactOf(ME, FRIEND).get("group_name").contains("<group>" + StringUtils.escapeForXML(group) + "</group>")
				&& GroupDataManager.getGroupDataMananger().getGroupData(group).getUserCount() == 1);
		return groups;
	}

	/** The groups the group's only member is in, as this phone holds them. */
	private static Set<String> memberGroups(String group) throws Exception {
		// get(0) needs the group to hold at least one member; groupWithTheFriend leaves FRIEND as
		// its only member.
		return GroupDataManager.getGroupDataMananger().getGroupData(group).getUserInfos().get(0).getGroupsFromXmlString();
	}

	/** On a card: option 3, the group at that place checked, saved; returns its name. */
	private static String saveWithGroup(Activity card, int item) {
		card.findViewById(R.id.option_3).performClick();
		AlertDialog groups = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(groups).clickOnItem(item);
		groups.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The returned name lets the caller match the checked group in the server's group_name.
		return groups.getListView().getAdapter().getItem(item).toString();
	}

	/**
	 * Clicks row 0 and builds the RenMaiCardActivity that the click started; it fails if the click
	 * started some other activity.
	 */
	private Activity openCard(RenMaiActivity main, ListView list) {
		list.performItemClick(null, 0, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(RenMaiCardActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(RenMaiCardActivity.class, intent).setup().get();
	}

	/**
	 * Sets the text directly with no key events; text watchers on the view still see the change.
	 */
	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Types into the open dialog's edit box and confirms. */
	private static void answer(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's custom view must have the edit box as its first child; idling afterwards
		// runs the work posted by the confirm before the caller checks.
		ViewGroup box = (ViewGroup) shadowOf(dialog).getView();
		((EditText) box.getChildAt(0)).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the named group's index by a linear scan of the adapter, or -1 when the group is
	 * absent, as after a dismiss; every item must be a GroupData.
	 */
	private static int position(ListView list, String group) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((GroupData) adapter.getItem(i)).getGroupName().equals(group))
				return i;
		}
		return -1;
	}

	/** Taps the settings button of a group's row and picks an item of its menu. */
	private static void groupAction(RenmaiGroupActiviy groups, ListView list, String group, int item) throws Exception {
		// The group can appear only after background work, so its row is waited for before its
		// index is taken.
		waitFor(() -> position(list, group) != -1);
		int pos = position(list, group);
		// A fresh row view is made from the adapter for that position rather than taken from the
		// list's children, so the row need not be laid out on screen.
		list.getAdapter().getView(pos, null, list).findViewById(R.id.group_setting).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/** In the contact picker the group screen opened: picks the first contact and confirms. */
	private static void pickFirstAndConfirm(RenmaiGroupActiviy groups) throws Exception {
		// The picker is the next activity that the group screen started; assertNotNull fails at
		// once if the menu item started none.
		Intent intent = shadowOf(groups).getNextStartedActivity();
		assertNotNull(intent);
		RenmaiSelectCtActivity pick = Robolectric.buildActivity(RenmaiSelectCtActivity.class, intent).setup().get();
		final ListView list = (ListView) pick.findViewById(R.id.sel_contact_list);
		// The picker lists ME's one friend. Her row is checked and the title's right button
		// confirms, after which the picker finishes.
		waitFor(() -> list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		pick.findViewById(R.id.select_contact_title).findViewById(R.id.title_right_btn).performClick();
		waitFor(() -> pick.isFinishing());
	}
}
