/*
 * Drives one user's connection lifecycle under Robolectric: the SDK starts signed out, a MobSDK
 * sign-in connects it, a connectivity broadcast makes it reconnect, and sign-out disconnects it.
 * Each phase waits on the Events recorder, so the order of the recorded events and how many of
 * each there are carry the assertions.
 */
package com.mob.imsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mob.MobSDK;
import com.mob.imsdk.model.IMUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** A fresh process: the SDK starts with no cached user, then a user signs in and out. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

	@Test
	public void startsDisconnectedThenSignInConnectsNetworkChangeReconnectsSignOutDisconnects() throws Throwable {
		ImWorld.start();
		ImWorld.Events events = new ImWorld.Events();
		MobIM.addGeneralReceiver(events);
		// With no cached user the SDK reports a disconnect with code 9001 before anyone signs in;
		// the sign-out step later counts this same code.
		ImWorld.await(() -> events.list.contains("disconnected:9001"));

		MobSDK.signIn(ImWorld.newUserId("alice"), "Alice", null, null);
		ImWorld.await(() -> events.list.contains("connected"));
		assertTrue(events.list.indexOf("connecting") < events.list.indexOf("connected"));
		ImWorld.Result<IMUser> user = new ImWorld.Result<IMUser>();
		MobIM.getCurrentIMUser(user);
		assertEquals("Alice", user.get().getNickname());

		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Installs an active Wi-Fi network on the shadowed ConnectivityManager, so the broadcast
		// that follows describes a live connection.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The reconnect shows as a second connected event; contains would not do, because the
		// first one is already in the list.
		ImWorld.await(() -> events.count("connected") == 2);
		// After reconnecting, exactly one receiver for the ping intent must be registered, so a
		// reconnect does not pile up receivers.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("com.mob.push.intent.PING")).size());

		MobSDK.signOut();
		// The count reaches 2 because the start-up disconnect used the same code.
		ImWorld.await(() -> events.count("disconnected:9001") == 2);
		user = new ImWorld.Result<IMUser>();
		MobIM.getCurrentIMUser(user);
		assertEquals(null, user.get());
	}
}
