/*
 * Tests sending and receiving between the signed-in user meg and a PeerClient user, bob, connected
 * to the test server's push port. Sends go through IChatManager.sendMessage with ImWorld.Result
 * callbacks; bob's frames list records what reached him, and pushed decodes one frame's JSON into
 * the message map. Received messages come from bob.send or from server calls and land in the
 * Inbox. The error paths cover bad input, a missing file, a block by the recipient, a login from
 * another device and a send after sign-out.
 */
package com.mob.imsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.mob.MobSDK;
import com.mob.imsdk.model.IMConversation;
import com.mob.imsdk.model.IMGroup;
import com.mob.imsdk.model.IMMessage;
import com.mob.imsdk.model.IMReminder;
import com.mob.tools.utils.Hashon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import imserver.ImServer;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {

	private final ImWorld.Events events = new ImWorld.Events();
	private final ImWorld.Inbox inbox = new ImWorld.Inbox();
	private ImServer server;
	private String me;
	private String myMuid;
	private PeerClient bob;
	private IChatManager chat;

	@Before
	public void setUp() throws Throwable {
		server = ImWorld.start();
		MobIM.addGeneralReceiver(events);
		MobIM.addMessageReceiver(inbox);
		me = ImWorld.newUserId("meg");
		myMuid = ImWorld.signIn(events, me).getMobUserId();
		bob = new PeerClient(ImWorld.newUserId("bob"));
		bob.connect(server.getPushPort());
		chat = MobIM.getChatManager();
	}

	@After
	public void tearDown() throws Exception {
		bob.close();
		ImWorld.signOut(events);
		MobIM.removeGeneralReceiver(events);
		MobIM.removeMessageReceiver(inbox);
	}

	@Test
	public void sendsEveryKindUploadingAttachmentsFirst() throws Throwable {
		File image = file("photo.png", "image bytes");
		List<IMMessage> sent = Arrays.asList(chat.createTextMessage(bob.appUserId, "hello", 2),
				chat.createImageMessage(bob.appUserId, image.getPath(), 2),
				chat.createAudioMessage(bob.appUserId, file("voice.amr", "audio").getPath(), 2, 7),
				chat.createVideoMessage(bob.appUserId, file("clip.mp4", "video").getPath(), 2),
				chat.createFileMessage(bob.appUserId, file("notes.txt", "text").getPath(), 2));
		for (IMMessage message : sent) {
			ImWorld.Result<Void> result = new ImWorld.Result<Void>();
			chat.sendMessage(message, result);
			// Each send is awaited before the next, so frames reach bob in list order and
			// pushed(i) matches the message at index i.
			result.get();
		}
		ImWorld.await(() -> bob.frames.size() == 5);
		HashMap<String, Object> text = pushed(0);
		// A pushed message uses short keys: bd for the body, f for the sender's mob user id, and
		// ac for the attachment, with fn for the file name and tl for the duration argument.
		assertEquals("hello", text.get("bd"));
		assertEquals(myMuid, text.get("f"));
		HashMap<String, Object> imageAttach = (HashMap<String, Object>) pushed(1).get("ac");
		assertEquals("photo.png", imageAttach.get("fn"));
		// The image's body is now a URL, and downloading it must return the file's exact bytes,
		// which shows the upload finished before the push.
		try (InputStream in = new URL((String) imageAttach.get("bd")).openStream()) {
			assertArrayEquals(Files.readAllBytes(image.toPath()), in.readAllBytes());
		}
		assertEquals(7, ((HashMap<String, Object>) pushed(2).get("ac")).get("tl"));

		ImWorld.Result<List<IMMessage>> stored = new ImWorld.Result<List<IMMessage>>();
		// With time 0, all five sent messages come back from local history.
		chat.getMessageList(bob.appUserId, 2, 10, 0L, stored);
		assertEquals(5, stored.get().size());
		for (IMMessage m : stored.get()) {
			assertEquals(0, m.getStatus());
			// Every successful send ends with status 0 and an id of 4 to 6 digits.
			assertTrue(m.getId(), m.getId().matches("\\d{4,6}"));
		}
	}

	@Test
	public void sendMessageErrorPaths() throws Throwable {
		// Null, conversation type 4 and a 10001-character text are each rejected with -2; a file
		// that does not exist fails with -4.
		assertEquals(-2, send(null));
		assertEquals(-2, send(chat.createTextMessage(bob.appUserId, "hi", 4)));
		char[] big = new char[10001];
		Arrays.fill(big, 'x');
		assertEquals(-2, send(chat.createTextMessage(bob.appUserId, new String(big), 2)));
		assertEquals(-4, send(chat.createFileMessage(bob.appUserId, "/no/such/file", 2)));

		HashMap<String, Object> black = new HashMap<String, Object>();
		black.put("otherId", myMuid);
		// bob blacklists meg through the server, so her next send gets 4030003 yet is still stored
		// locally with status 1.
		bob.call("/blacklist/add", black);
		assertEquals(4030003, send(chat.createTextMessage(bob.appUserId, "let me in", 2)));
		ImWorld.Result<List<IMMessage>> refused = new ImWorld.Result<List<IMMessage>>();
		// Fetching one message with time 0 returns the newest, which is the refused one.
		chat.getMessageList(bob.appUserId, 2, 1, 0L, refused);
		assertEquals("let me in", refused.get().get(0).getBody());
		assertEquals(1, refused.get().get(0).getStatus());

		// A second connection under meg's own app user id makes the SDK report a disconnect with
		// 9002; after it, a send gets -3.
		try (PeerClient myOtherDevice = new PeerClient(me)) {
			myOtherDevice.connect(server.getPushPort());
			ImWorld.await(() -> events.list.contains("disconnected:9002"));
		}
		assertEquals(-3, send(chat.createTextMessage(bob.appUserId, "anyone?", 2)));
		// Created while still signed in, then sent after MobSDK.signOut, which gives -5.
		IMMessage late = chat.createTextMessage(bob.appUserId, "bye", 2);
		MobSDK.signOut();
		assertEquals(-5, send(late));
	}

	@Test
	public void sendsFromManyThreadsAtOnceArriveWhole() throws Throwable {
		List<IMMessage> burst = new ArrayList<IMMessage>();
		for (int i = 0; i < 100; i++) {
			burst.add(chat.createTextMessage(bob.appUserId, "burst " + i, 2));
			Thread.sleep(2);
		}
		List<ImWorld.Result<Void>> results = new ArrayList<ImWorld.Result<Void>>();
		// All 100 sends start before any result is awaited, so they overlap; bob must then receive
		// exactly 100 frames.
		for (IMMessage message : burst) {
			ImWorld.Result<Void> result = new ImWorld.Result<Void>();
			chat.sendMessage(message, result);
			results.add(result);
		}
		for (ImWorld.Result<Void> result : results) {
			result.get();
		}
		ImWorld.await(() -> bob.frames.size() == 100);
	}

	@Test
	public void receivesPrivateAndGroupMessagesLiveAndAcknowledgesThem() throws Throwable {
		bob.send(2, myMuid, "hi meg");
		ImWorld.await(() -> inbox.list.size() == 1);
		IMMessage received = inbox.list.get(0);
		assertEquals("hi meg", received.getBody());
		assertEquals(bob.appUserId, received.getFrom());
		// The sender's profile comes with the message, and its nickname follows the appUserId plus
		// " nick" pattern used at sign-in.
		assertEquals(bob.appUserId + " nick", received.getFromUserInfo().getNickname());

		ImWorld.Result<IMGroup> group = new ImWorld.Result<IMGroup>();
		MobIM.getGroupManager().createGroup("g", null, new String[] {bob.appUserId}, group);
		String gid = group.get().getId();
		// bob sends type 3 to the group id, and the received message's to holds that id.
		bob.send(3, gid, "hi group");
		ImWorld.await(() -> inbox.list.size() == 2);
		assertEquals(3, inbox.list.get(1).getType());
		assertEquals(gid, inbox.list.get(1).getTo());

		ImWorld.Result<List<IMConversation>> conversations = new ImWorld.Result<List<IMConversation>>();
		chat.getAllLocalConversations(conversations);
		assertEquals(2, conversations.get().size());
		// Two conversations, one private and one group, each holding one unread message.
		assertEquals(2, chat.getAllUnreadMessageCount(false));

		// Acknowledged: signing in again brings nothing back.
		ImWorld.signOut(events);
		ImWorld.signIn(events, me);
		// Absent messages cannot be awaited, so the test sleeps, drains the looper once and checks
		// that the inbox did not grow.
		Thread.sleep(500);
		ImWorld.await(() -> true);
		assertEquals(2, inbox.list.size());
	}

	@Test
	public void receivesWhatWaitedWhileOffline() throws Throwable {
		ImWorld.signOut(events);
		// bob sends while meg is signed out; the message reaches her once she signs in again.
		bob.send(2, myMuid, "while you were out");
		ImWorld.signIn(events, me);
		ImWorld.await(() -> inbox.list.size() == 1);
		assertEquals("while you were out", inbox.list.get(0).getBody());
	}

	@Test
	public void receivesGroupNoticesAndReminders() throws Throwable {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("name", "bob's group");
		// Adding meg's mob user id as a member makes her receive the group's creation as a notice
		// message.
		params.put("members", Arrays.asList(myMuid));
		String gid = (String) bob.call("/group/add", params).get("id");
		ImWorld.await(() -> inbox.list.size() == 1);
		IMMessage.WarnData created = inbox.list.get(0).getWarnData();
		assertEquals(2, created.getType());
		assertEquals("bob's group", ((IMGroup) created.getData().get("group")).getName());

		params = new HashMap<String, Object>();
		params.put("groupId", gid);
		params.put("notice", "read me");
		bob.call("/group/update", params);
		ImWorld.await(() -> inbox.list.size() == 2);
		assertEquals(4, inbox.list.get(1).getWarnData().getType());
		assertEquals("read me", inbox.list.get(1).getWarnData().getData().get("notice"));

		HashMap<String, Object> reminder = new HashMap<String, Object>();
		reminder.put("id", "sys1");
		reminder.put("name", "System");
		HashMap<String, Object> push = new HashMap<String, Object>();
		push.put("to", me);
		push.put("bd", "you have mail");
		push.put("reminder", reminder);
		// The reminder stub pushes to meg's app user id; it arrives as a type 1 message, and the
		// reminder list then shows its source with one unread.
		bob.post("/stub/reminder", push);
		ImWorld.await(() -> inbox.list.size() == 3);
		assertEquals(1, inbox.list.get(2).getType());
		ImWorld.Result<List<IMReminder>> reminders = new ImWorld.Result<List<IMReminder>>();
		chat.getReminderList(reminders);
		assertEquals("System", reminders.get().get(0).getName());
		assertEquals(1, reminders.get().get(0).getUnreadMsgCount());
	}

	/**
	 * Each frame is a pair of a number and a JSON string; every push checked here must carry 39282
	 * in the first slot.
	 */
	private HashMap<String, Object> pushed(int i) {
		HashMap<String, Object> frame = new Hashon().fromJson((String) bob.frames.get(i)[1]);
		assertEquals(39282, bob.frames.get(i)[0]);
		return (HashMap<String, Object>) frame.get("ms");
	}

	/**
	 * Sends and returns the error code, failing the test if the send succeeds.
	 */
	private int send(IMMessage message) throws InterruptedException {
		ImWorld.Result<Void> result = new ImWorld.Result<Void>();
		chat.sendMessage(message, result);
		return result.error();
	}

	/**
	 * Writes the content into the app's cache dir, replacing any earlier file of that name.
	 */
	private static File file(String name, String content) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Files.write(file.toPath(), content.getBytes());
		return file;
	}
}
