/*
 * Checks each way the Extend tab finds people: it logs in as ME through JobTest, clicks the tab's
 * controls, and compares the result screens' lists with users added to the server replacement.
 * Started screens are not run by Robolectric; open() takes the intent the click started from main
 * and builds that screen, so main must be set, by extend() or a login, before open() runs. Lists
 * load off the main thread, so each check polls with waitFor on a row count that leaves out header
 * and footer views.
 */
package com.seldera.renmai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.seldera.renmai.data.UserInfo;

/** The Extend tab's ways of finding people: search, second degree, new users, phone book, electronic cards. */
public class FindJobsTest extends JobTest {
	static final String ME = "13800000001";

	/**
	 * Set by extend() or by a test's own login, and read by open(); open() fails if it is unset.
	 */
	RenMaiActivity main;

	@Before
	public void addMe() {
		server.addUser(ME, "secret", "Li Lei", "Home", "Engineer");
	}

	/** Clicks the control on the main screen and sets up the screen it starts. */
	private <T extends Activity> ActivityController<T> open(View control, Class<T> cls) {
		control.performClick();
		// Reads the intent from the main activity's shadow, so only screens that main started are
		// found.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// Returns the controller rather than the activity, so a test can pause and resume the
		// screen later.
		return Robolectric.buildActivity(cls, intent).setup();
	}

	private View extend() throws Exception {
		// Sets main as a side effect, which open() depends on.
		main = login(ME, "secret");
		main.findViewById(R.id.bottom_expand).performClick();
		return main.findViewById(R.id.extend_main);
	}

	private static Adapter rows(Activity a, int listId) {
		return ((ListView) a.findViewById(listId)).getAdapter();
	}

	private static int count(Activity a, int listId) {
		ListView l = (ListView) a.findViewById(listId);
		// Counts data rows only: with 15 users and a more footer the adapter holds 16 items, so 16
		// - 1 - 0 gives 15.
		return l.getAdapter().getCount() - l.getFooterViewsCount() - l.getHeaderViewsCount();
	}

	@Test
	public void searchFindsUsersPageByPage() throws Exception {
		// Twenty users match, so the first page is expected to hold 15 and the second the other 5.
		for (int i = 0; i < 20; i++) {
			// Numbers run from the suffix 10 to 29, all distinct and each 11 digits long.
			server.addUser("139000000" + (10 + i), "p", "User " + i, "Acme", "Sales");
		}
		View line = extend().findViewById(R.id.search_line);
		type(line, R.id.search_edit, "acme");
		final RenmaiSearchRslActivity rsl = open(line.findViewById(R.id.search_btn), RenmaiSearchRslActivity.class).get();
		final ListView list = (ListView) rsl.findViewById(R.id.search_renmai_list);
		// The first page counts as done only when its 15 rows and the more footer are both
		// present.
		waitFor(() -> count(rsl, R.id.search_renmai_list) == 15 && list.getFooterViewsCount() == 1);

		// the "more" footer loads page 2
		View footer = list.getAdapter().getView(15, null, list);
		// The footer sits at adapter position 15, just after the data rows.
		list.performItemClick(footer, 15, 0);
		waitFor(() -> count(rsl, R.id.search_renmai_list) == 20);
		// With all 20 loaded the footer is gone, and the send-card offer stays hidden because
		// there were hits.
		assertEquals(0, list.getFooterViewsCount());
		assertEquals(View.GONE, rsl.findViewById(R.id.send_card).getVisibility());

		// a hit opens the person's card
		list.performItemClick(null, 0, 0);
		Intent hit = shadowOf(rsl).getNextStartedActivity();
		assertEquals(IndirectFriendActivity.class.getName(), hit.getComponent().getClassName());
		// The hit's intent carries the whole UserInfo as a serializable extra.
		assertEquals("Acme", ((UserInfo) hit.getSerializableExtra("userinfo")).u_company);
	}

	@Test
	public void searchByTypeMatchesOnlyThatField() throws Exception {
		// The word beta is in one user's name and in the other's company, so a company search must
		// return only the second.
		server.addUser("13900000011", "p", "Beta Wang", "Acme", "Sales");
		server.addUser("13900000012", "p", "Zhao", "Beta", "Sales");
		View ext = extend();
		Spinner types = (Spinner) ext.findViewById(R.id.search_type);
		// the typed row is hidden by the code, so never laid out: the pick is delivered by hand
		types.setSelection(2); // company
		// The view argument is null because no row view exists for position 2.
		types.getOnItemSelectedListener().onItemSelected(types, null, 2, 2);
		// After a type is picked, the search text goes into search_line_back, not search_line.
		View line = ext.findViewById(R.id.search_line_back);
		type(line, R.id.search_edit, "beta");
		final RenmaiSearchRslActivity rsl = open(line.findViewById(R.id.search_btn), RenmaiSearchRslActivity.class).get();
		waitFor(() -> count(rsl, R.id.search_renmai_list) == 1);
		assertEquals("Zhao", ((UserInfo) rows(rsl, R.id.search_renmai_list).getItem(0)).u_name);
	}

	@Test
	public void searchTextReachesTheServerAsTyped() throws Exception {
		// The two companies differ only by a plus against a space, so a single hit shows the text
		// arrived unaltered.
		server.addUser("13900000011", "p", "Zhou", "A+B Studio", "Sales");
		server.addUser("13900000012", "p", "Qian", "A B Studio", "Sales");
		View line = extend().findViewById(R.id.search_line);
		type(line, R.id.search_edit, "a+b");
		final RenmaiSearchRslActivity rsl = open(line.findViewById(R.id.search_btn), RenmaiSearchRslActivity.class).get();
		waitFor(() -> count(rsl, R.id.search_renmai_list) == 1);
		assertEquals("Zhou", ((UserInfo) rows(rsl, R.id.search_renmai_list).getItem(0)).u_name);
	}

	@Test
	public void searchWithoutHitOffersSendingTheCard() throws Exception {
		View line = extend().findViewById(R.id.search_line);
		type(line, R.id.search_edit, "nobody");
		final RenmaiSearchRslActivity rsl = open(line.findViewById(R.id.search_btn), RenmaiSearchRslActivity.class).get();
		// send_card becomes visible when there is no hit.
		waitFor(() -> rsl.findViewById(R.id.send_card).getVisibility() == View.VISIBLE);
		rsl.findViewById(R.id.send_card).performClick();
		assertEquals(SendCardActivity.class.getName(), shadowOf(rsl).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void weiboFriendsThatCannotBeCheckedShowTheFailure() throws Exception {
		main = login(ME, "secret");
		// The weibo name is saved first and the server stopped after, so the screen's request can
		// only fail.
		RenMaiApplicataion.saveWeiboName("weibo1");
		server.stop(); // the network is gone
		Intent intent = new Intent(main, RenmaiSearchRslActivity.class).putExtra("tag", 3);
		final RenmaiSearchRslActivity rsl = Robolectric.buildActivity(RenmaiSearchRslActivity.class, intent).setup().get();
		waitFor(() -> rsl.findViewById(R.id.send_card).getVisibility() == View.VISIBLE);
		// On failure the loading header shows the request_fail string, and the send-card offer
		// appears.
		assertEquals(rsl.getString(R.string.request_fail),
				((TextView) rsl.findViewById(R.id.loading_header).findViewById(R.id.load_text)).getText().toString());
	}

	@Test
	public void secondDegreeListsFriendsOfFriends() throws Exception {
		// ME knows one user, who knows a second; the third is linked to no one, so exactly one
		// second-degree row is expected.
		server.addUser("13900000002", "p", "Friend", "Acme", "Sales");
		server.addUser("13900000003", "p", "Second", "Beta", "Sales");
		server.addUser("13900000004", "p", "Stranger", "Gamma", "Sales");
		server.makeFriends(ME, "13900000002");
		server.makeFriends("13900000002", "13900000003");
		final Activity rsl = open(extend().findViewById(R.id.check_second_renmai), RenmaiSearchRslActivity.class).get();
		waitFor(() -> count(rsl, R.id.search_renmai_list) == 1);
		assertEquals("Second", ((UserInfo) rows(rsl, R.id.search_renmai_list).getItem(0)).u_name);
	}

	@Test
	public void newUsersListedExceptFriends() throws Exception {
		// The friend must be left out, leaving the newcomer; unlike search, the send-card offer
		// shows here even with a hit.
		server.addUser("13900000002", "p", "Friend", "Acme", "Sales");
		server.addUser("13900000003", "p", "Newcomer", "Beta", "Sales");
		server.makeFriends(ME, "13900000002");
		final Activity rsl = open(extend().findViewById(R.id.check_fresh), RenmaiSearchRslActivity.class).get();
		waitFor(() -> count(rsl, R.id.search_renmai_list) == 1);
		assertEquals("Newcomer", ((UserInfo) rows(rsl, R.id.search_renmai_list).getItem(0)).u_name);
		assertEquals(View.VISIBLE, rsl.findViewById(R.id.send_card).getVisibility());
	}

	@Test
	public void phoneBookScanSplitsUsingAndNotUsing() throws Exception {
		server.addUser("13900000002", "p", "Wang Wu", "Acme", "Sales");
		server.addUser("13900000003", "p", "Zhao Liu", "Beta", "Sales");
		server.makeFriends(ME, "13900000003");
		PhoneBook.ROWS.clear();
		// Written with spaces, yet expected to match a user on the server.
		PhoneBook.ROWS.add(new String[] { "Wang", "139 0000 0002" });
		PhoneBook.ROWS.add(new String[] { "Zhao", "13900000003" });
		PhoneBook.ROWS.add(new String[] { "Qian", "13900000009" });
		PhoneBook.ROWS.add(new String[] { "Service", "10086" }); // too short: not sent
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);

		final RenmaiScanRslActivity scan = open(extend().findViewById(R.id.check_pb), RenmaiScanRslActivity.class).get();
		// The short number is dropped, leaving three rows: two users on the service and one
		// contact who is not.
		waitFor(() -> count(scan, R.id.search_renmai_list) == 3);
		int using = 0;
		for (int i = 0; i < 3; i++) {
			UserInfo u = (UserInfo) rows(scan, R.id.search_renmai_list).getItem(i);
			if (u.isUsing) {
				using++;
				// Among users on the service, only the one who is ME's friend has isFriend set.
				assertEquals(u.u_name.equals("Zhao Liu"), u.isFriend);
			}
		}
		assertEquals(2, using);

		// The right button switches the list to contacts not on the service.
		scan.findViewById(R.id.btn_right).performClick();
		assertEquals(1, count(scan, R.id.search_renmai_list));
		UserInfo notUsing = (UserInfo) rows(scan, R.id.search_renmai_list).getItem(0);
		assertFalse(notUsing.isUsing);
		assertEquals("Qian", notUsing.pbname);

		// a contact not using the service is invited with one's card
		ListView list = (ListView) scan.findViewById(R.id.search_renmai_list);
		list.performItemClick(null, 0, 0);
		Intent invite = shadowOf(scan).getNextStartedActivity();
		assertEquals(SendCardActivity.class.getName(), invite.getComponent().getClassName());
		// The invite carries the contact's number and the frompbook flag.
		assertEquals("13900000009", invite.getStringExtra("phone_num"));
		assertTrue(invite.getBooleanExtra("frompbook", false));
	}

	@Test
	public void electronicCardAddedAndFound() throws Exception {
		server.addUser("13900000002", "p", "Wang Wu", "Acme", "Sales");
		ActivityController<FindElectric> fc = open(extend().findViewById(R.id.find_electric), FindElectric.class);
		final FindElectric find = fc.get();
		find.findViewById(R.id.add_electric_btn).performClick();
		Intent intent = shadowOf(find).getNextStartedActivity();
		assertEquals(AddElectric.class.getName(), intent.getComponent().getClassName());
		// The find screen is paused while the add screen runs and resumed after it finishes, as in
		// a real switch between screens.
		fc.pause();
		AddElectric add = Robolectric.buildActivity(AddElectric.class, intent).setup().get();
		// numbers are separated by spaces; one of 10 digits is refused
		type(add.getWindow().getDecorView(), R.id.find_electric_edit, "13900000002 1390000000 13900000008");
		add.findViewById(R.id.find_electric_btn).performClick();
		add.finish();
		fc.resume();

		// Two rows are expected, because the 10-digit number is refused: one user on the service
		// and one number that is not.
		waitFor(() -> count(find, R.id.number_wall) == 2);
		Adapter rows = rows(find, R.id.number_wall);
		// The two rows may come in either order, so missing is the index of the row not using the
		// service; when row 0 is using, missing is 1 and the user sits at 1 - 1 = 0.
		int missing = ((UserInfo) rows.getItem(0)).isUsing ? 1 : 0;
		assertEquals("Wang Wu", ((UserInfo) rows.getItem(1 - missing)).u_name);
		assertEquals("13900000008", ((UserInfo) rows.getItem(missing)).phone);
		assertFalse(((UserInfo) rows.getItem(missing)).isUsing);

		// a number not on the service is offered one's card, as an invitation
		((ListView) find.findViewById(R.id.number_wall)).performItemClick(null, missing, 0);
		// The invitation is started by the find screen itself.
		Intent invite = shadowOf(find).getNextStartedActivity();
		assertEquals(SendCardActivity.class.getName(), invite.getComponent().getClassName());
		assertTrue(invite.getBooleanExtra("frompbook", false));
	}
}
