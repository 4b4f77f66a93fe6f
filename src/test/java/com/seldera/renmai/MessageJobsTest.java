package com.seldera.renmai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.seldera.renmai.data.RenMaiDataEngine;

/** The message jobs from the program's start: conversations, chat, sending, feedback, the fetch alarm. */
public class MessageJobsTest extends JobTest {
	/**
	 * ME is the side that logs in; PEER sends to it.
	 */
	static final String ME = "13800000001", PEER = "13800000002";

	/**
	 * Every test starts with both users on the server as friends, so PEER is ME's only contact.
	 */
	@Before
	public void twoContacts() {
		server.addUser(ME, "secret", "Li Lei", "Acme", "Engineer");
		server.addUser(PEER, "secret", "Han Meimei", "Acme", "Designer");
		server.makeFriends(ME, PEER);
	}

	static View root(Activity a) {
		return a.getWindow().getDecorView();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Asserts which activity was started, then builds it from that same intent so its extras reach
	 * it.
	 */
	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> c) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup();
	}

	/** Long-presses the list's row at position and picks the context menu's first item. */
	static void deleteByMenu(ListView list, int position) throws Exception {
		// getChildAt counts from the first visible row, so the position is shifted by it; the wait
		// ensures the row is laid out.
		waitFor(() -> list.getChildCount() > position);
		list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		menu.getListView().performItemClick(null, 0, 0);
	}

	/** Taps the Message tab (the main screen opens on Mine) and returns it. */
	static View messageTab(RenMaiActivity main) {
		main.findViewById(R.id.bottom_message).performClick();
		return main.findViewById(R.id.renmai_msg);
	}

	/** The Message tab's list, once it holds the one conversation. */
	static ListView conversations(RenMaiActivity main) throws Exception {
		ListView list = (ListView) messageTab(main).findViewById(R.id.cvs_list);
		waitFor(() -> list.getAdapter().getCount() == 1);
		return list;
	}

	/** Opens the chat of the list's first conversation and waits for count messages (plus the pull header). */
	ActivityController<RenMaiChatActivity> openChat(RenMaiActivity main, ListView list, int count) throws Exception {
		// Clicking with no view is enough here, as only the position is used.
		list.performItemClick(null, 0, 0);
		ActivityController<RenMaiChatActivity> chat = next(main, RenMaiChatActivity.class);
		ListView history = (ListView) chat.get().findViewById(R.id.chat_list);
		// The history adapter counts a pull header before the messages, so message i sits at
		// position i: one message gives a count of 2.
		waitFor(() -> history.getAdapter().getCount() == count + 1);
		return chat;
	}

	@Test
	public void aMessageFromAContactShowsInTheListAndTheChat() throws Exception {
		server.sendMessage(PEER, ME, "Hello Li Lei");
		RenMaiActivity main = login(ME, "secret");
		ListView list = conversations(main);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Han Meimei", text(row, R.id.msg_author));
		assertEquals("Hello Li Lei", text(row, R.id.msg_content));
		// The bottom badge counts unread messages: one here.
		assertEquals("1", text(root(main), R.id.bottom_unread));

		View msgTab = messageTab(main);
		// The search filters by the contact's name, ignoring case: "zhang" matches no one, "han"
		// matches Han Meimei.
		type(msgTab, R.id.search_edit, "zhang");
		assertEquals(0, list.getAdapter().getCount());
		type(msgTab, R.id.search_edit, "han");
		assertEquals(1, list.getAdapter().getCount());

		ActivityController<RenMaiChatActivity> chat = openChat(main, list, 1);
		ListView history = (ListView) chat.get().findViewById(R.id.chat_list);
		assertEquals("Hello Li Lei", text(history.getAdapter().getView(1, null, history), R.id.msg_content));
		chat.pause().stop();
		// server.messages takes the receiver, then the sender; an unread message ends in "
		// (unread)", so this checks the chat marked it read.
		waitFor(() -> server.messages(ME, PEER).equals(Arrays.asList("Hello Li Lei")));
		waitFor(() -> main.findViewById(R.id.bottom_unread).getVisibility() == View.GONE);
	}

	@Test
	public void aClosedMainScreenHearsOfNoLaterMessage() throws Exception {
		RenMaiActivity closed = login(ME, "secret");
		// The login tag is cleared once the first fetch has finished.
		waitFor(() -> !RenMaiApplicataion.getLoginTag());
		// Destroys the screen the login opened before the new message arrives.
		started.pause().stop().destroy();
		server.sendMessage(PEER, ME, "Hello again");
		RenMaiActivity main = Robolectric.buildActivity(RenMaiActivity.class).setup().get(); // the saved session
		waitFor(() -> shown(main, R.id.main_view));
		conversations(main);
		// Lets late callbacks run; the destroyed screen's badge must stay hidden, so it must get
		// no word of the message.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(View.GONE, closed.findViewById(R.id.bottom_unread).getVisibility());
	}

	@Test
	public void afterARestartTheConversationWithTheNewestMessageComesFirst() throws Exception {
		server.addUser("13800000003", "secret", "Wang Fang", "Acme", "Clerk");
		server.makeFriends(ME, "13800000003");
		server.sendMessage(PEER, ME, "Old news");
		server.sendMessage("13800000003", ME, "Hi");
		server.sendMessage(PEER, ME, "Latest");
		login(ME, "secret");
		waitFor(() -> !RenMaiApplicataion.getLoginTag()); // the fetch has stored both conversations
		RenMaiDataEngine.releaseInstance(); // the program ends; its next start reads them back
		final RenMaiActivity again = Robolectric.buildActivity(RenMaiActivity.class).setup().get();
		waitFor(() -> shown(again, R.id.main_view));
		ListView list = (ListView) messageTab(again).findViewById(R.id.cvs_list);
		waitFor(() -> list.getAdapter().getCount() == 2);
		// PEER's conversation comes first because its "Latest" is newer than Wang Fang's "Hi",
		// though its first message is the oldest of all.
		assertEquals("Latest", text(list.getAdapter().getView(0, null, list), R.id.msg_content));
	}

	@Test
	public void deletingAMessageAndThenTheConversation() throws Exception {
		server.sendMessage(PEER, ME, "First");
		server.sendMessage(PEER, ME, "Second");
		RenMaiActivity main = login(ME, "secret");
		ListView list = conversations(main);
		ListView history = (ListView) openChat(main, list, 2).get().findViewById(R.id.chat_list);

		// Position 1 is "First"; the header is at 0. The count then drops from 3 to 2.
		deleteByMenu(history, 1);
		waitFor(() -> history.getAdapter().getCount() == 2);
		// Only "First" left the server; "Second" is still there and still unread.
		assertEquals(Arrays.asList("Second (unread)"), server.messages(ME, PEER));

		// Deleting a conversation asks to confirm; the positive button confirms.
		deleteByMenu(list, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> list.getAdapter().getCount() == 0);
		assertEquals(Collections.emptyList(), server.messages(ME, PEER));
		// With the conversation gone, no unread count is left.
		assertEquals(View.GONE, main.findViewById(R.id.bottom_unread).getVisibility());
	}

	@Test
	public void aReplyFromTheChatReachesTheServer() throws Exception {
		server.sendMessage(PEER, ME, "Lunch?");
		RenMaiActivity main = login(ME, "secret");
		RenMaiChatActivity chat = openChat(main, conversations(main), 1).get();
		chat.findViewById(R.id.reply_table).performClick();
		SendMsgActivity send = next(chat, SendMsgActivity.class).get();
		type(root(send), R.id.msg_input, "Yes, at noon");
		send.findViewById(R.id.sendmsg_title).findViewById(R.id.title_right_btn).performClick();
		waitFor(() -> server.messages(PEER, ME).contains("Yes, at noon (unread)"));
		ListView history = (ListView) chat.findViewById(R.id.chat_list);
		// 3 rows: the header, the received message and the reply just sent.
		waitFor(() -> history.getAdapter().getCount() == 3);
	}

	@Test
	public void aNewMessageGoesToTheReceiverPickedAndAnEmptyOneIsRefused() throws Exception {
		RenMaiActivity main = login(ME, "secret");
		messageTab(main).findViewById(R.id.cvs_title).findViewById(R.id.title_right_btn).performClick();
		SendMsgActivity send = next(main, SendMsgActivity.class).get();
		View sendBtn = send.findViewById(R.id.sendmsg_title).findViewById(R.id.title_right_btn);

		send.findViewById(R.id.sendmsg_header).performClick();
		// The picker is built from this very intent, so the result can be handed back for it
		// below.
		Intent pick = shadowOf(send).getNextStartedActivityForResult().intent;
		RenmaiSelectCtActivity select = Robolectric.buildActivity(RenmaiSelectCtActivity.class, pick).setup().get();
		ListView contacts = (ListView) select.findViewById(R.id.sel_contact_list);
		// PEER is ME's only friend, so one row.
		waitFor(() -> contacts.getChildCount() == 1);
		contacts.performItemClick(contacts.getChildAt(0), 0, 0);
		select.findViewById(R.id.select_contact_title).findViewById(R.id.title_right_btn).performClick();
		// The picker's result is handed to the send screen by hand.
		shadowOf(send).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		assertEquals("Han Meimei", text(root(send), R.id.sendmsg_info));

		sendBtn.performClick();
		// The empty message is refused before sending: the server below holds only the later one.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(send.getString(R.string.empty_input), ShadowToast.getTextOfLatestToast());
		type(root(send), R.id.msg_input, "Hi Meimei");
		sendBtn.performClick();
		waitFor(() -> server.messages(PEER, ME).equals(Arrays.asList("Hi Meimei (unread)")));
		// Sending also makes the conversation appear in the list.
		conversations(main);
	}

	@Test
	public void feedbackFromTheSettingsReachesTheServer() throws Exception {
		RenMaiActivity main = login(ME, "secret");
		shadowOf(main).clickMenuItem(RenMaiActivity.RENMAI_SETTING);
		RenmaiSettingActivity settings = next(main, RenmaiSettingActivity.class).get();
		settings.findViewById(R.id.feedback_set).performClick();
		SendMsgActivity send = next(settings, SendMsgActivity.class).get();
		type(root(send), R.id.msg_input, "Nice app");
		send.findViewById(R.id.sendmsg_title).findViewById(R.id.title_right_btn).performClick();
		waitFor(() -> server.feedback().size() == 1);
		// Only the end is compared, as the stored entry carries more before the text.
		assertTrue(server.feedback().get(0).endsWith("Nice app"));
	}

	@Test
	public void theFetchAlarmPostsANotificationForANewMessage() throws Exception {
		login(ME, "secret");
		waitFor(() -> !RenMaiApplicataion.getLoginTag());
		Context app = RuntimeEnvironment.getApplication();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The scheduled alarm's PendingIntent holds the intent the fetch receiver gets.
		Intent fire = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertTrue(fire.getBooleanExtra("foreground_flag", false)); // in front: the next fetch in 30 s

		server.sendMessage(PEER, ME, "Are you there?");
		// Runs the receiver directly rather than waiting for the alarm.
		new RenmaiMsgAutoFetch().onReceive(app, fire);
		// 2011 is the id the fetch posts the new message's notification under.
		waitFor(() -> shadowOf(RenmaiMsgAutoFetch.manager).getNotification(2011) != null);
		Notification n = shadowOf(RenmaiMsgAutoFetch.manager).getNotification(2011);
		assertEquals(RenMaiActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
