package com.mob.imsdk;

import com.mob.MobSDK;
import com.mob.imsdk.biz.UserStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** A fresh process whose app signed a user in on an earlier run: the SDK connects for it at start-up. */
@RunWith(RobolectricTestRunner.class)
public class CachedUserStartupTest {

	@Test
	public void startUpWithCachedUserConnects() throws Throwable {
		ImWorld.start();
		String id = ImWorld.newUserId("carol");
		HashMap<String, Object> cached = new HashMap<String, Object>();
		cached.put("appUserId", id);
		cached.put("muid", MobSDK.signIn(id, "Carol", null, null).getMobUserId());
		UserStore.setUser(cached);

		ImWorld.Events events = new ImWorld.Events();
		MobIM.addGeneralReceiver(events);
		ImWorld.await(() -> events.list.contains("connected"));
	}
}
