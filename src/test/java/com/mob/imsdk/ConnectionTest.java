package com.mob.imsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mob.MobSDK;
import com.mob.imsdk.model.IMUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

	private final ImWorld.Events events = new ImWorld.Events();

	@Before
	public void setUp() throws Exception {
		ImWorld.start();
		MobIM.addGeneralReceiver(events);
	}

	@Test
	public void signInConnectsAndSignOutDisconnects() throws Throwable {
		String me = ImWorld.newUserId("alice");
		MobSDK.signIn(me, "Alice", "http://a/alice.png", null);
		ImWorld.await(() -> events.list.contains("connected"));
		assertTrue(events.list.indexOf("connecting") < events.list.indexOf("connected"));

		ImWorld.Result<IMUser> user = new ImWorld.Result<IMUser>();
		MobIM.getCurrentIMUser(user);
		assertEquals("Alice", user.get().getNickname());

		MobSDK.signOut();
		ImWorld.await(() -> events.list.get(events.list.size() - 1).startsWith("disconnected"));
	}
}
