/*
 * Drives the app end to end under Robolectric against the server replacement set up by JobTest.
 * Each test logs in through the real login screen, clicks through the screens, then checks the
 * friendships and system messages the server recorded. A screen started by a click is never run by
 * itself: next() takes the last started intent and builds that activity, so every click that opens
 * a screen must be followed by next() in the order the app starts them. answer() switches user
 * mid-test by resetting the application and logging in again, then presses a button on a system
 * message; that is how each request reaches its second party.
 */
package com.seldera.renmai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.seldera.renmai.data.LocalContact;
import com.seldera.renmai.data.RenMaiDataEngine;
import com.seldera.renmai.data.UserConversation;
import com.seldera.renmai.data.UserInfo;
import com.seldera.renmai.data.UserMessage;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

/** Exchange requests, recommendations and sending one's card, between A, B and their common friend C. */
public class ExchangeJobsTest extends JobTest {
	/**
	 * Mobile numbers double as login names, and every fixture user shares one password, which
	 * answer() relies on when it logs in as any of them.
	 */
	static final String A = "13800000001", B = "13800000002", C = "13800000003", PASS = "secret";

	@Before
	public void users() {
		server.addUser(A, PASS, "Li Lei", "Acme", "Engineer");
		server.addUser(B, PASS, "Han Meimei", "Bolt", "Designer");
		server.addUser(C, PASS, "Wang Wu", "Core", "Manager");
		server.makeFriends(A, C);
		server.makeFriends(B, C);
	}

	@Test
	public void exchangeRequestedAndAgreedMakesFriends() throws Exception {
		RenMaiActivity main = login(A, PASS);
		final IndirectFriendActivity card = openStranger(main, "Han");
		// The exchange button lives in the card-info block; the wait below holds the click until
		// the button is enabled.
		final View exchange = card.findViewById(R.id.user_card_info).findViewById(R.id.card_button_1);
		waitFor(() -> exchange.isEnabled()); // common friends found
		exchange.performClick();
		// Sending the request finishes the card screen; the pair stay strangers until B answers.
		waitFor(() -> card.isFinishing());
		assertFalse(server.areFriends(A, B));

		// answer() restarts the app as B; the friendship appears on the server only after B
		// agrees, so it is polled rather than asserted at once.
		answer(B, UserMessage.REQ_EXCHANGE, true);
		waitFor(() -> server.areFriends(A, B));
	}

	@Test
	public void ignoredExchangeLeavesThemStrangers() throws Exception {
		login(A, PASS);
		// Sends the request through the data engine instead of the screens; the assertion expects
		// 1 from the call, and the other arguments are passed as given.
		assertEquals(1, RenMaiDataEngine.getRenMaiDataEngine().sendRequsetExchangeCard(server.uidOf(B), "hi", "0"));
		answer(B, UserMessage.REQ_EXCHANGE, false);
		// last(A) is the newest system message the server holds for A; the reply's XML carries its
		// type and the action chosen.
		waitFor(() -> last(A).contains("<type>reqex_rsp</type>"));
		assertTrue(last(A).contains("<action>false</action>"));
		assertFalse(server.areFriends(A, B));
	}

	@Test
	public void recommendationAskedOfCommonFriendAndPassedOn() throws Exception {
		RenMaiActivity main = login(A, PASS);
		IndirectFriendActivity card = openStranger(main, "Han");
		// The common-friends block fills in later, so the wait polls until a rec_user view exists
		// inside it.
		final View common = card.findViewById(R.id.common_friends);
		waitFor(() -> common.findViewById(R.id.rec_user) != null);
		common.findViewById(R.id.rec_user).performClick();
		// Clicking the common friend starts the request screen, which finishes once sending
		// completes.
		final SendReqMsgActivity req = next(SendReqMsgActivity.class);
		req.findViewById(R.id.send_req).performClick();
		waitFor(() -> req.isFinishing());
		assertTrue(last(C).contains("<type>req_recommand</type>"));

		// C agrees as the common friend, and the server then delivers a recommendation message to
		// B.
		answer(C, UserMessage.REQ_REC, true);
		waitFor(() -> last(B).contains("<type>recommand</type>"));
		// B is told C recommends A
		assertTrue(last(B).indexOf("uid://" + server.uidOf(C)) < last(B).indexOf("uid://" + server.uidOf(A)));
	}

	@Test
	public void contactRecommendedAndAgreedMakesFriends() throws Exception {
		// Here the recommendation starts from C's own contact list, without A asking for one.
		RenMaiActivity main = login(C, PASS);
		main.findViewById(R.id.bottom_contact).performClick();
		final ListView contacts = (ListView) main.findViewById(R.id.contact_list);
		// position() stays -1 until the list loaded from the server holds a UserInfo with that
		// name.
		waitFor(() -> position(contacts.getAdapter(), "Han Meimei") >= 0);
		contacts.performItemClick(null, position(contacts.getAdapter(), "Han Meimei"), 0);
		RenMaiCardActivity card = next(RenMaiCardActivity.class);
		// option_2 on B's card opens a contact picker; the contact checked there is the one who
		// receives the recommendation.
		card.findViewById(R.id.option_2).performClick();

		final RenmaiSelectCtActivity select = next(RenmaiSelectCtActivity.class);
		waitFor(() -> position(select.mContactAdapter, "Li Lei") >= 0);
		((ListView) select.findViewById(R.id.sel_contact_list)).performItemClick(null,
				position(select.mContactAdapter, "Li Lei"), 0);
		// The title's right button confirms the pick and starts a preview screen, whose first card
		// button sends the recommendation.
		select.findViewById(R.id.select_contact_title).findViewById(R.id.title_right_btn).performClick();
		IndirectFriendActivity rec = next(IndirectFriendActivity.class);
		rec.findViewById(R.id.user_card_info).findViewById(R.id.card_button_1).performClick();
		waitFor(() -> last(A).contains("<type>recommand</type>"));

		// A's agreement is what makes A and B friends on the server.
		answer(A, UserMessage.RECOMMAND, true);
		waitFor(() -> server.areFriends(A, B));
	}

	@Test
	public void cardSentToContactsAndTextedToTheUnreached() throws Exception {
		server.setCard(A, "u_address", "1 Main Street");
		// PhoneBook serves its static ROWS list under the contacts authority; clearing it first
		// keeps rows left by other tests out.
		PhoneBook.ROWS.clear();
		PhoneBook.ROWS.add(new String[] { "Han Meimei", B });
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		// Installed before sending, so that SmsManager's message splitting has a service to call.
		smsService();
		RenMaiActivity main = login(A, PASS);
		main.findViewById(R.id.renmai_mine).findViewById(R.id.card_button_1).performClick();
		SendCardActivity send = next(SendCardActivity.class);
		// A number typed by hand with no account on the server; the SMS must go to it.
		type(send.getWindow().getDecorView(), R.id.edit_phone, "13900000009");

		send.findViewById(R.id.pick_pb).performClick();
		Intent pickIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		LocalContactPick pick = Robolectric.buildActivity(LocalContactPick.class, pickIntent).setup().get();
		final ListView book = (ListView) pick.findViewById(R.id.sel_contact_list);
		// Waits for the rows to be laid out as well as for the adapter to fill, since the click
		// below passes the first child view.
		waitFor(() -> book.getChildCount() > 0 && book.getAdapter().getCount() > 0);
		book.performItemClick(book.getChildAt(0), 0, 0);
		pick.findViewById(R.id.select_contact_title).findViewById(R.id.title_right_btn).performClick();
		ShadowActivity picked = shadowOf(pick);
		// The picker and the send screen were built separately, so the picker's result is handed
		// back to the send screen by hand.
		shadowOf(send).receiveResult(pickIntent, picked.getResultCode(), picked.getResultIntent());

		send.findViewById(R.id.send_card).performClick();
		final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// Sending runs off the main thread; the shadow records the multipart message once it has
		// been sent.
		waitFor(() -> sms.getLastSentMultipartTextMessageParams() != null);
		assertEquals("13900000009", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
		// The parts are joined before the check, because the link carrying A's uid may be split
		// across parts.
		assertTrue(String.join("", sms.getLastSentMultipartTextMessageParams().getParts())
				.endsWith("/c?i=" + server.uidOf(A)));
		// B, picked from the phone book and known to the server, gets a sys_rec system message
		// there.
		assertTrue(last(B).contains("<type>sys_rec</type>"));
	}

	@Test
	public void aStrangerFromARecommendationRequestIsAskedForAnExchange() throws Exception {
		RenMaiActivity main = login(A, PASS);
		// as a name in a recommendation request opens the card
		Intent intent = new Intent(main, RenMaiCardActivity.class).putExtra("type", UserMessage.REQ_REC)
				.putExtra("uid", String.valueOf(server.uidOf(B)));
		// Built directly with the extras such a message supplies: the request type and B's uid as
		// a string.
		RenMaiCardActivity card = Robolectric.buildActivity(RenMaiCardActivity.class, intent).setup().get();
		final View button = card.findViewById(R.id.user_card_info).findViewById(R.id.card_button_1);
		// isShown is true only when the button and every parent are visible.
		waitFor(() -> button.isShown());
		button.performClick();
		// The card forwards to the request screen with the exchange type, although it was opened
		// with the recommendation-request type.
		assertEquals(UserMessage.REQ_EXCHANGE, next(SendReqMsgActivity.class).getIntent().getStringExtra("req_type"));
		assertFalse(server.areFriends(A, B));
	}

	@Test
	public void aContactCheckedBeforeASearchIsTheOnePicked() throws Exception {
		// pickIntent() puts two contacts in the phone book, so two rows are expected.
		LocalContactPick pick = Robolectric.buildActivity(LocalContactPick.class, pickIntent()).setup().get();
		final ListView book = (ListView) pick.findViewById(R.id.sel_contact_list);
		waitFor(() -> book.getChildCount() == 2);
		book.performItemClick(book.getChildAt(1), 1, 0); // Zhao
		// The search narrows the list to one row, which is not the checked contact; the check made
		// before it must survive the filter.
		type(pick.getWindow().getDecorView(), R.id.search_edit, "wang");
		assertEquals(1, book.getAdapter().getCount());
		pick.findViewById(R.id.select_contact_title).findViewById(R.id.title_right_btn).performClick();
		// The picker returns its choice as a serializable list under localcontacts inside the
		// users bundle; only the checked contact is in it, not the one the search left visible.
		List<?> picked = (List<?>) shadowOf(pick).getResultIntent().getBundleExtra("users").getSerializable("localcontacts");
		assertEquals(1, picked.size());
		assertEquals("Zhao", ((LocalContact) picked.get(0)).mName);
	}

	@Test
	public void aSearchTypedWhileThePhoneBookLoadsFiltersIt() throws Exception {
		// the main looper waits until the screen shows, so the scan's list arrives after the typing
		ActivityController<LocalContactPick> pick = Robolectric.buildActivity(LocalContactPick.class, pickIntent())
				.create();
		// The text is set after create() but before start and resume, so it is in place before the
		// scan's list can arrive.
		type(pick.get().getWindow().getDecorView(), R.id.search_edit, "wang");
		// The remaining lifecycle steps run, and the looper then delivers the scan's list, which
		// must come out filtered by the earlier text.
		pick.start().postCreate(null).resume().visible();
		final View loading = pick.get().findViewById(R.id.loading_header);
		// The loading header turns GONE once the scan's result is shown.
		waitFor(() -> loading.getVisibility() == View.GONE);
		Adapter book = ((ListView) pick.get().findViewById(R.id.sel_contact_list)).getAdapter();
		assertEquals(1, book.getCount());
		assertEquals("Wang", ((LocalContact) book.getItem(0)).mName);
	}

	@Test
	public void savedNoteIsShownWhenTheScreenOpensAgain() throws Exception {
		RenMaiActivity main = login(A, PASS);
		main.findViewById(R.id.renmai_mine).findViewById(R.id.card_button_1).performClick();
		SendCardActivity send = next(SendCardActivity.class);
		// The same control toggles the note editor: the first click opens it and the second saves.
		send.findViewById(R.id.edit_ps_view).performClick();
		type(send.getWindow().getDecorView(), R.id.ps_content, "Li Lei of Acme: glad we met");
		send.findViewById(R.id.edit_ps_view).performClick(); // save
		// A fresh send screen is opened afterwards, so the note must be kept beyond this activity
		// instance.
		send.finish();
		main.findViewById(R.id.renmai_mine).findViewById(R.id.card_button_1).performClick();
		send = next(SendCardActivity.class);
		assertEquals("Li Lei of Acme: glad we met", ((TextView) send.findViewById(R.id.ps_content)).getText().toString());
	}

	/** The phone book holds Wang and Zhao; as A, the send-card screen's phone-book button's intent. */
	private Intent pickIntent() throws Exception {
		// The provider is set up with these two rows before login; the phone-book button's intent
		// is then returned without its screen being built.
		PhoneBook.ROWS.clear();
		PhoneBook.ROWS.add(new String[] { "Wang", "13900000002" });
		PhoneBook.ROWS.add(new String[] { "Zhao", "13900000003" });
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		RenMaiActivity main = login(A, PASS);
		main.findViewById(R.id.renmai_mine).findViewById(R.id.card_button_1).performClick();
		next(SendCardActivity.class).findViewById(R.id.pick_pb).performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Host workaround: SmsManager.divideMessage asks the "isms" service, which Robolectric lacks. */
	@SuppressWarnings("unchecked")
	private static void smsService() throws Exception {
		// ISms is a hidden framework interface, so it is loaded by name and the cast is unchecked.
		Class<? extends IInterface> ism = (Class<? extends IInterface>) Class.forName("com.android.internal.telephony.ISms");
		final Binder binder = new Binder();
		// The dynamic proxy answers each ISms call by its return type: the binder for IBinder, 1
		// for int, false for boolean, and null for all else, void included.
		Object sms = Proxy.newProxyInstance(ism.getClassLoader(), new Class<?>[] { ism }, (p, m, a) ->
				m.getReturnType() == IBinder.class ? binder : m.getReturnType() == int.class ? 1
						: m.getReturnType() == boolean.class ? false : null);
		// Registered under the name isms so service lookups find the proxy.
		ShadowServiceManager.addBinderService("isms", ism, (IInterface) sms);
	}

	/** Extend tab: searches the name and opens the first result's card. */
	private IndirectFriendActivity openStranger(RenMaiActivity main, String name) throws Exception {
		main.findViewById(R.id.bottom_expand).performClick();
		View search = main.findViewById(R.id.extend_main).findViewById(R.id.search_line);
		type(search, R.id.search_edit, name);
		search.findViewById(R.id.search_btn).performClick();
		final RenmaiSearchRslActivity results = next(RenmaiSearchRslActivity.class);
		// Results come from the server later; the wait keeps the click from running on an empty
		// list.
		waitFor(() -> results.mAdapter.getCount() > 0);
		((ListView) results.findViewById(R.id.search_renmai_list)).performItemClick(null, 0, 0);
		// The first result's card must be an IndirectFriendActivity, so the first hit has to be a
		// stranger.
		return next(IndirectFriendActivity.class);
	}

	/**
	 * Logs out (as the settings' exit does) and in as that user, opens the system conversation from
	 * the Message tab and presses agree or ignore on its message of that type.
	 */
	private void answer(String mobile, final String type, boolean agree) throws Exception {
		// Resets the application as logging out would, so the login that follows starts clean as
		// the other user.
		RenMaiApplicataion.initialAll();
		RenMaiActivity main = login(mobile, PASS);
		main.findViewById(R.id.bottom_message).performClick();
		final ListView cvs = (ListView) main.findViewById(R.id.renmai_msg).findViewById(R.id.cvs_list);
		// systemConversation() stays -1 until the conversation with peer ID "0" is listed.
		waitFor(() -> systemConversation(cvs) >= 0);
		cvs.performItemClick(null, systemConversation(cvs), 0);
		final RenMaiChatActivity chat = next(RenMaiChatActivity.class);
		waitFor(() -> message(chat, type) >= 0);
		// The row's view is built straight from the adapter, since the chat list need not have
		// laid out that row; sys_left_btn agrees and sys_right_btn ignores.
		View row = chat.mAdapter.getView(message(chat, type), null, chat.mChatListView);
		row.findViewById(agree ? R.id.sys_left_btn : R.id.sys_right_btn).performClick();
	}

	/**
	 * Takes the last started intent off the application's queue, and fails if that screen is not
	 * cls, which keeps each test in step with the app's navigation; the activity is then built and
	 * set up.
	 */
	private <T extends Activity> T next(Class<T> cls) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/**
	 * Returns an empty string when the user has no system message, so the contains() checks stay
	 * false until one arrives.
	 */
	private String last(String mobile) {
		List<String> l = server.systemMessages(mobile);
		return l.isEmpty() ? "" : l.get(l.size() - 1);
	}

	/**
	 * Returns the index of the first conversation whose peer ID is "0", or -1; items that are not
	 * UserConversation are skipped.
	 */
	private static int systemConversation(ListView cvs) {
		for (int i = 0; i < cvs.getAdapter().getCount(); i++) {
			Object o = cvs.getAdapter().getItem(i);
			if (o instanceof UserConversation && "0".equals(((UserConversation) o).getPeerID()))
				return i;
		}
		return -1;
	}

	/**
	 * Scans from the end, so the newest message of the type wins when there are several; each item
	 * is parsed before its type is read.
	 */
	private static int message(RenMaiChatActivity chat, String type) {
		for (int i = chat.mAdapter.getCount() - 1; i >= 0; i--) {
			UserMessage m = (UserMessage) chat.mAdapter.getItem(i);
			m.parseSystemMsg();
			if (type.equals(m.getMsgType()))
				return i;
		}
		return -1;
	}

	/**
	 * Returns the index of the first UserInfo row with exactly that name, or -1; rows of other
	 * kinds are skipped.
	 */
	private static int position(Adapter list, String name) {
		for (int i = 0; i < list.getCount(); i++) {
			Object o = list.getItem(i);
			if (o instanceof UserInfo && name.equals(((UserInfo) o).getUserName()))
				return i;
		}
		return -1;
	}
}
