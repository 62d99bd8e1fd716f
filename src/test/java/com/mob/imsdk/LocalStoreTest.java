/*
 * Exercises what the SDK keeps on the device for the signed-in user, liz: conversations, message
 * history, read state, attachment fields and the wiping of another user's tables. setUp signs liz
 * in and connects two PeerClient users, bob and carl, to the push port, and they send private
 * messages (type 2) to liz's mob user id. The receive helper waits for each message to reach the
 * Inbox before sending the next, so local storage has caught up before any query. tearDown closes
 * the peers, signs out and turns setOnlySaveOneUserInfo back on.
 */
package com.mob.imsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mob.MobSDK;
import com.mob.imsdk.model.IMConversation;
import com.mob.imsdk.model.IMMessage;
import com.mob.imsdk.model.IMReminder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

import imserver.ImServer;

/** What the SDK keeps locally of the messages it received, for the signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

	private final ImWorld.Events events = new ImWorld.Events();
	private final ImWorld.Inbox inbox = new ImWorld.Inbox();
	private String me;
	/**
	 * Peers address liz by this mob user id, not by her app user id.
	 */
	private String myMuid;
	private PeerClient bob;
	private PeerClient carl;
	private IChatManager chat;

	@Before
	public void setUp() throws Throwable {
		ImServer server = ImWorld.start();
		MobIM.addGeneralReceiver(events);
		MobIM.addMessageReceiver(inbox);
		me = ImWorld.newUserId("liz");
		myMuid = ImWorld.signIn(events, me).getMobUserId();
		bob = new PeerClient(ImWorld.newUserId("bob"));
		bob.connect(server.getPushPort());
		carl = new PeerClient(ImWorld.newUserId("carl"));
		carl.connect(server.getPushPort());
		chat = MobIM.getChatManager();
	}

	@After
	public void tearDown() throws Exception {
		bob.close();
		carl.close();
		ImWorld.signOut(events);
		// Restored after every test because the user-switch test turns it off.
		MobIM.setOnlySaveOneUserInfo(true);
		MobIM.removeGeneralReceiver(events);
		MobIM.removeMessageReceiver(inbox);
	}

	@Test
	public void conversationsCarryLastMessageDisturbAndUnreadUntilDeleted() throws Throwable {
		receive(bob, "one", "two");
		receive(carl, "hey");
		List<IMConversation> list = conversations();
		assertEquals(2, list.size());
		// The order of conversations is not asserted, so the one with bob is picked by the other
		// party's id.
		IMConversation withBob = list.get(0).getOtherInfo().getId().equals(bob.appUserId) ? list.get(0) : list.get(1);
		assertEquals("two", withBob.getLastMessage().getBody());
		// Both of bob's messages are still unread, since nothing has marked them.
		assertEquals(2, withBob.getUnreadMsgCount());
		assertFalse(withBob.isDisturb());

		ImWorld.Result<Boolean> set = new ImWorld.Result<Boolean>();
		// 2 is the private-chat conversation type, matching IMMessage's type codes.
		chat.setConversationDisturb(bob.appUserId, 2, true, set);
		assertTrue(set.get());
		ImWorld.Result<Boolean> get = new ImWorld.Result<Boolean>();
		chat.getConversationDisturb(bob.appUserId, 2, get);
		assertTrue(get.get());
		// A muted conversation's messages leave the unread total.
		assertEquals(1, chat.getAllUnreadMessageCount(false));

		// Returns true only when the conversation existed; the unknown id "nobody" gives false.
		assertTrue(chat.delConversation(bob.appUserId, 2));
		assertEquals(1, conversations().size());
		assertFalse(chat.delConversation("nobody", 2));
	}

	@Test
	public void historyPagesByIndexAndByTimeThenDeletes() throws Throwable {
		receive(bob, "one", "two", "three");
		// With three messages, (0, 2) yields three then two, newest first, and (2, 2) yields one,
		// the oldest.
		List<IMMessage> page = messagesByIndex(0, 2);
		assertEquals("three", page.get(0).getBody());
		assertEquals("two", page.get(1).getBody());
		assertEquals("one", messagesByIndex(2, 2).get(0).getBody());
		ImWorld.Result<List<IMMessage>> older = new ImWorld.Result<List<IMMessage>>();
		// The time query returns up to 10 messages older than the given createTime; starting from
		// two's time leaves only one.
		chat.getMessageList(bob.appUserId, 2, 10, page.get(1).getCreateTime(), older);
		assertEquals("one", older.get().get(0).getBody());

		// Reports whether a stored message was removed; "404" is not a stored id.
		assertTrue(chat.delMessage(older.get().get(0).getId()));
		assertFalse(chat.delMessage("404"));
		assertEquals(2, messagesByIndex(0, 10).size());
		assertTrue(chat.clearConversationMessage(bob.appUserId, 2));
		// Clearing a conversation's messages leaves the history null, not empty.
		assertNull(messagesByIndex(0, 10));
	}

	@Test
	public void readStateCountsAndMarks() throws Throwable {
		receive(bob, "one", "two");
		receive(carl, "hey");
		assertEquals(3, chat.getAllUnreadMessageCount(false));
		// Both flag values give 3 here because nothing is muted; the conversation test shows false
		// dropping a muted conversation's messages.
		assertEquals(3, chat.getAllUnreadMessageCount(true));
		assertEquals(2, chat.getConversationUnreadMessageCount(bob.appUserId, 2));

		assertTrue(chat.markMessageAsRead(inbox.list.get(0).getId()));
		// A second mark of the same message returns false because it is already read.
		assertFalse(chat.markMessageAsRead(inbox.list.get(0).getId()));
		assertEquals(1, chat.getConversationUnreadMessageCount(bob.appUserId, 2));
		assertTrue(chat.markConversationAllMessageAsRead(bob.appUserId, 2));
		assertEquals(0, chat.getConversationUnreadMessageCount(bob.appUserId, 2));
		assertTrue(chat.markAllMessageAsRead());
		assertEquals(0, chat.getAllUnreadMessageCount(false));
		// With nothing unread left, marking all returns false.
		assertFalse(chat.markAllMessageAsRead());
	}

	@Test
	public void attachmentLocalPathAndPlayedState() throws Throwable {
		// The last argument, 3, becomes the attachment's duration, which is checked below.
		IMMessage audio = chat.createAudioMessage(bob.appUserId, "http://files.example/voice.amr", 2, 3);
		ImWorld.Result<Void> sent = new ImWorld.Result<Void>();
		chat.sendMessage(audio, sent);
		sent.get();
		// Reads the sent message back from local history to learn its stored id.
		String id = messagesByIndex(0, 1).get(0).getId();

		ImWorld.Result<Boolean> updated = new ImWorld.Result<Boolean>();
		chat.updateIMMessageLocalPath(id, "/sdcard/voice.amr", updated);
		assertTrue(updated.get());
		chat.markAudioAsPlayed(id);
		// markAudioAsPlayed returns nothing and finishes later, so the test polls the stored
		// message until isPlay turns true.
		ImWorld.await(() -> messagesByIndexQuietly().getAttach().isPlay());
		IMMessage.Attach attach = messagesByIndex(0, 1).get(0).getAttach();
		assertEquals("/sdcard/voice.amr", attach.getLocalPath());
		assertEquals(3, attach.getDuration());

		ImWorld.Result<Boolean> unknown = new ImWorld.Result<Boolean>();
		chat.updateIMMessageLocalPath("404", "/x", unknown);
		// An unknown id reports false through onSuccess, not through onError, since get would fail
		// on an error.
		assertFalse(unknown.get());
	}

	@Test
	public void aRemovedMessageReceiverHearsNothingButTheMessageIsKept() throws Throwable {
		MobIM.removeMessageReceiver(inbox);
		bob.send(2, myMuid, "unheard");
		// With no message receiver registered the message is still stored, as the unread count
		// shows; after the receiver is re-added only the later message reaches the inbox, so its
		// size is 1.
		ImWorld.await(() -> chat.getConversationUnreadMessageCount(bob.appUserId, 2) == 1);
		MobIM.addMessageReceiver(inbox);
		receive(bob, "heard");
		assertEquals(1, inbox.list.size());
	}

	@Test
	public void aSwitchOfUserEmptiesThePreviousUsersTablesOnlyWhileEnabled() throws Throwable {
		ImWorld.signOut(events);
		String other = ImWorld.newUserId("kim");
		String otherMuid = ImWorld.signIn(events, other).getMobUserId();
		HashMap<String, Object> reminder = new HashMap<String, Object>();
		reminder.put("id", "sys1");
		HashMap<String, Object> push = new HashMap<String, Object>();
		push.put("to", other);
		push.put("reminder", reminder);
		// The server's reminder stub pushes a reminder to kim, so kim has a reminder row as well
		// as a conversation.
		bob.post("/stub/reminder", push);
		ImWorld.await(() -> inbox.list.size() == 1);
		bob.send(2, otherMuid, "for kim");
		ImWorld.await(() -> inbox.list.size() == 2);
		ImWorld.signOut(events);
		ImWorld.signIn(events, me);
		receive(bob, "for liz");

		// Switching straight from liz to kim finds kim's conversation and reminder intact, so
		// kim's sign-out and liz's session in between removed nothing of kim's.
		MobSDK.signIn(other, "Kim", null, null);
		assertEquals("for kim", conversations().get(0).getLastMessage().getBody());
		ImWorld.Result<List<IMReminder>> reminders = new ImWorld.Result<List<IMReminder>>();
		chat.getReminderList(reminders);
		assertEquals("sys1", reminders.get().get(0).getId());
		MobSDK.signIn(me, "Liz", null, null);
		// liz's "for liz" conversation is gone after the direct switches away from her and back.
		assertNull(conversations());

		// With the flag off, the same direct switches keep liz's new message.
		MobIM.setOnlySaveOneUserInfo(false);
		receive(bob, "kept");
		MobSDK.signIn(other, "Kim", null, null);
		MobSDK.signIn(me, "Liz", null, null);
		assertEquals("kept", conversations().get(0).getLastMessage().getBody());
	}

	/**
	 * Sends each body in turn and waits for the inbox to grow, so every message is stored before
	 * the next is sent; the short sleep spaces the sends in time for the newest-first order and
	 * the time query.
	 */
	private void receive(PeerClient from, String... bodies) throws Throwable {
		for (String body : bodies) {
			int before = inbox.list.size();
			from.send(2, myMuid, body);
			ImWorld.await(() -> inbox.list.size() > before);
			Thread.sleep(5);
		}
	}

	/**
	 * Returns null, not an empty list, when liz has no conversations, as the switch test checks.
	 */
	private List<IMConversation> conversations() throws InterruptedException {
		ImWorld.Result<List<IMConversation>> list = new ImWorld.Result<List<IMConversation>>();
		chat.getAllLocalConversations(list);
		return list.get();
	}

	private List<IMMessage> messagesByIndex(int page, int count) throws InterruptedException {
		ImWorld.Result<List<IMMessage>> list = new ImWorld.Result<List<IMMessage>>();
		chat.getMessageList(bob.appUserId, 2, page, count, list);
		return list.get();
	}

	/**
	 * Turns the interrupt into an unchecked exception so the call can run inside await's
	 * BooleanSupplier; it throws if the history is empty.
	 */
	private IMMessage messagesByIndexQuietly() {
		try {
			return messagesByIndex(0, 1).get(0);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
