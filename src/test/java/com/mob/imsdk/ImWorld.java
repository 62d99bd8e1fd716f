package com.mob.imsdk;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mob.MobSDK;
import com.mob.MobUser;
import com.mob.imsdk.model.IMMessage;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import imserver.ImServer;

/**
 * The tests' world: one IM server stand-in for the JVM, the host app's MobSDK.init, sign-in, and waiting
 * while the main looper runs what the SDK posts to it.
 */
public final class ImWorld {

	private static ImServer server;
	private static int users;

	/** Starts the server once per JVM, points the SDK at it and inits MobSDK with this test's Application. */
	public static synchronized ImServer start() throws Exception {
		if (server == null) {
			server = new ImServer();
			server.start(0);
			System.setProperty("mob.api.host", "127.0.0.1:" + server.getHttpPort());
		}
		MobSDK.init(RuntimeEnvironment.getApplication(), "testkey");
		if (Boolean.getBoolean("imlog")) {
			org.robolectric.shadows.ShadowLog.stream = System.out;
		}
		return server;
	}

	/** An app user id no earlier test has used. */
	public static synchronized String newUserId(String name) {
		return name + "-" + System.nanoTime() + "-" + (++users);
	}

	/** Registers an app user with the server's registry without signing it in here. */
	public static String register(String appUserId) throws Throwable {
		MobUser me = MobSDK.signIn(appUserId, appUserId + " nick", null, null);
		return me.getMobUserId();
	}

	/** Signs an app user in through the MobSDK stand-in and waits until the SDK has connected for it. */
	public static MobUser signIn(Events events, String appUserId) throws Throwable {
		int connected = events.count("connected");
		MobUser user = MobSDK.signIn(appUserId, appUserId + " nick", null, null);
		await(() -> events.count("connected") > connected);
		return user;
	}

	/**
	 * Signs out and, when connected, waits until the SDK has disconnected, so that the next test's
	 * Application doesn't see this connection's receivers go.
	 */
	public static void signOut(Events events) throws InterruptedException {
		int disconnected = events.count("disconnected:9001");
		boolean connected = !events.list.isEmpty() && events.list.get(events.list.size() - 1).equals("connected");
		MobSDK.signOut();
		if (connected) {
			await(() -> events.count("disconnected:9001") > disconnected);
		}
	}

	public static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}

	/** Records one callback's outcome. */
	public static class Result<T> implements MobIMCallback<T> {
		public volatile boolean done;
		public volatile T value;
		public volatile Integer code;
		public volatile String message;

		public void onSuccess(T t) {
			value = t;
			done = true;
		}

		public void onError(int code, String message) {
			this.code = code;
			this.message = message;
			done = true;
		}

		public T get() throws InterruptedException {
			await(() -> done);
			assertTrue("error " + code + ": " + message, code == null);
			return value;
		}

		public int error() throws InterruptedException {
			await(() -> done);
			assertTrue("expected an error, got " + value, code != null);
			return code;
		}
	}

	/** Records the messages the SDK hands to its message receivers. */
	public static class Inbox implements MobIMMessageReceiver {
		public final List<IMMessage> list = new CopyOnWriteArrayList<IMMessage>();

		public void onMessageReceived(List<IMMessage> messages) {
			list.addAll(messages);
		}
	}

	/** Records connection events as "connecting", "connected" or "disconnected:code". */
	public static class Events implements MobIMReceiver {
		public final List<String> list = new CopyOnWriteArrayList<String>();

		public int count(String event) {
			int n = 0;
			for (String e : list) {
				n += e.equals(event) ? 1 : 0;
			}
			return n;
		}

		public void onConnected() {
			list.add("connected");
		}

		public void onConnecting() {
			list.add("connecting");
		}

		public void onDisconnected(int code) {
			list.add("disconnected:" + code);
		}
	}
}
