/*
 * Runs a scripted IM session and prints everything that happens. Receivers print connection events
 * and incoming messages. After sign-in the code polls exchangeIds until the peer is known or the
 * wait runs out, then creates a group, sends a text and lists local conversations. Each step is
 * followed by waitFor, which returns once a callback sets done or after 15 s, whichever comes
 * first. idle keeps pumping the Robolectric main looper so callbacks posted there can run while
 * the test thread waits.
 */
package com.mob.imsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mob.MobSDK;
import com.mob.imsdk.MobIM;
import com.mob.imsdk.MobIMCallback;
import com.mob.imsdk.MobIMMessageReceiver;
import com.mob.imsdk.MobIMReceiver;
import com.mob.imsdk.model.IMConversation;
import com.mob.imsdk.model.IMGroup;
import com.mob.imsdk.model.IMMessage;
import com.mob.imsdk.model.IMUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The example: plays the host app's part against the IM server stand-in started by hand (README). It signs
 * example.user in, waits for example.peer to be known, creates a group with the peer, sends the peer a text,
 * prints what it receives, then lists the conversations. Run it by name; Surefire's normal run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class ImExample {

	/**
	 * The onConnected callback and every Printer callback set this flag; waitFor clears it.
	 * volatile lets waitFor's loop see a write made from any thread.
	 */
	private volatile boolean done;

	@Test
	public void run() throws Throwable {
		String user = System.getProperty("example.user", "alice");
		String peer = System.getProperty("example.peer", "bob");
		// example.wait is given in seconds; the default of 30 becomes 30000 ms.
		long waitMs = Long.getLong("example.wait", 30) * 1000;

		MobSDK.init(RuntimeEnvironment.getApplication(), "example");
		MobIM.addGeneralReceiver(new MobIMReceiver() {
			public void onConnected() {
				// Connecting counts as done, so the first waitFor ends when the socket is up
				// rather than when signIn returns.
				done = true;
				System.out.println("[example] connected as " + user);
			}

			public void onConnecting() {
				System.out.println("[example] connecting");
			}

			public void onDisconnected(int code) {
				System.out.println("[example] disconnected " + code);
			}
		});
		MobIM.addMessageReceiver(new MobIMMessageReceiver() {
			public void onMessageReceived(List<IMMessage> list) {
				for (IMMessage m : list) {
					System.out.println("[example] received type " + m.getType() + " from " + m.getFrom() + ": "
							+ (m.getWarnData() != null ? "notice " + m.getWarnData().getType() : m.getBody()));
				}
			}
		});
		MobSDK.signIn(user, user, null, null);
		// After 15 s without a connection the script carries on regardless.
		waitFor(15000);

		long end = System.currentTimeMillis() + waitMs;
		// The loop ends when the registry knows the peer or waitMs has passed. The group is
		// created in either case.
		while (MobSDK.exchangeIds(new String[] {peer}).isEmpty() && System.currentTimeMillis() < end) {
			idle(500);
		}
		MobIM.getGroupManager().createGroup(user + " and " + peer, "made by the example", new String[] {peer},
				new Printer<IMGroup>("createGroup") {
					String show(IMGroup g) {
						StringBuilder members = new StringBuilder();
						for (IMUser u : g.getMemberList()) {
							members.append(' ').append(u.getId());
						}
						return "group " + g.getId() + " '" + g.getName() + "' owner " + g.getOwnerId() + ", members:" + members;
					}
				});
		waitFor(15000);
		MobIM.getChatManager().sendMessage(MobIM.getChatManager().createTextMessage(peer, "hello " + peer + ", from " + user, 2),
				new Printer<Void>("sendMessage to " + peer));
		waitFor(15000);
		// Waits at most 5 s (or waitMs if shorter) so messages from the peer can arrive before
		// conversations are listed.
		idle(Math.min(waitMs, 5000));
		MobIM.getChatManager().getAllLocalConversations(new Printer<List<IMConversation>>("conversations") {
			String show(List<IMConversation> list) {
				StringBuilder sb = new StringBuilder();
				// A null list is treated as empty and prints "none".
				for (IMConversation c : list == null ? java.util.Collections.<IMConversation>emptyList() : list) {
					// Type 3 prints the group name and type 2 the other user's id. Any other type
					// is printed as a reminder with its conversation id.
					sb.append("\n[example]   ").append(c.getType() == 3 ? "group " + c.getGroupInfo().getName()
							: c.getType() == 2 ? "with " + c.getOtherInfo().getId() : "reminder " + c.getId());
					sb.append(", unread ").append(c.getUnreadMsgCount());
					if (c.getLastMessage() != null) {
						sb.append(", last: ").append(c.getLastMessage().getBody());
					}
				}
				return sb.length() == 0 ? "none" : sb.toString();
			}
		});
		waitFor(15000);
		MobSDK.signOut();
		// The extra idle runs main-looper work posted by sign-out before the test ends.
		idle(500);
	}

	/**
	 * done is cleared on exit even after a timeout. A late callback from a timed-out step can
	 * therefore end the next wait early.
	 */
	private void waitFor(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!done && System.currentTimeMillis() < end) {
			idle(20);
		}
		done = false;
	}

	private static void idle(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			// Each pass runs whatever is due on the main looper. The do-while makes at least one
			// pass even when ms is 0.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
	}

	/**
	 * Prints onSuccess through show, which defaults to "ok" and which subclasses override, or
	 * prints the error code and message. Either outcome sets done.
	 */
	private class Printer<T> implements MobIMCallback<T> {
		private final String what;

		Printer(String what) {
			this.what = what;
		}

		String show(T t) {
			return "ok";
		}

		public void onSuccess(T t) {
			System.out.println("[example] " + what + ": " + show(t));
			done = true;
		}

		public void onError(int code, String message) {
			System.out.println("[example] " + what + " failed: " + code + " " + message);
			done = true;
		}
	}
}
