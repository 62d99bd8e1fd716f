/*
 * Tests the SDK's push connection against a server that ImWorld starts for each test, with events
 * collecting receiver callbacks between setUp and tearDown. One test signs the same user in from a
 * PeerClient and expects a 9002 disconnect. The other fires the ping alarm by hand and checks that
 * the connection stays.
 */
package com.mob.imsdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.mob.MobSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import imserver.ImServer;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	private final ImWorld.Events events = new ImWorld.Events();
	private ImServer server;

	@Before
	public void setUp() throws Exception {
		server = ImWorld.start();
		MobIM.addGeneralReceiver(events);
	}

	@After
	public void tearDown() {
		MobIM.removeGeneralReceiver(events);
	}

	@Test
	public void sameUserSigningInElsewhereDisconnectsWith9002() throws Throwable {
		String me = ImWorld.newUserId("dave");
		ImWorld.signIn(events, me);
		try (PeerClient otherDevice = new PeerClient(me)) {
			// Same appUserId means the same muid but a different duid ("device-of-..."), so the
			// server sees a second device. 200 is the auth reply's cd.
			assertEquals(200, otherDevice.connect(server.getPushPort()));
			ImWorld.await(() -> events.list.contains("disconnected:9002"));
		}
		MobSDK.signOut();
	}

	@Test
	public void heartbeatPingsAreAnsweredAndKeepTheConnection() throws Throwable {
		ImWorld.signIn(events, ImWorld.newUserId("erin"));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ALARM_SERVICE));
		// Three unanswered pings make the fourth alarm reconnect; answered ones don't.
		for (int i = 0; i < 5; i++) {
			// Each round fires the scheduled PING alarm and waits for a new one to be scheduled,
			// then sleeps so the answer can arrive. Five rounds exceed the three-unanswered limit,
			// so a missed answer would cause a reconnect.
			ShadowAlarmManager.ScheduledAlarm ping = pingAlarm(alarms);
			alarms.fireAlarm(ping);
			ImWorld.await(() -> pingAlarm(alarms) != null);
			Thread.sleep(200);
		}
		// A reconnect would record a second "connected" event.
		assertEquals(1, events.count("connected"));
		ImWorld.signOut(events);
	}

	private static ShadowAlarmManager.ScheduledAlarm pingAlarm(ShadowAlarmManager alarms) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// Alarms are matched by the action of their saved PendingIntent. The first match is
			// returned, or null if none.
			if ("com.mob.push.intent.PING".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		return null;
	}
}
