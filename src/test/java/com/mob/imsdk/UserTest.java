/*
 * Tests the user manager against a server ImWorld starts per test. Each test signs in a new "amy"
 * and builds "bob" as a PeerClient, so bob exists on the server but never opens a socket. Results
 * of the callback-based calls are read through ImWorld.Result's get and error. Blacklist add,
 * check, list and remove, user info, token renewal and the error codes are covered.
 */
package com.mob.imsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mob.MobSDK;
import com.mob.imsdk.biz.BaseProtocols;
import com.mob.imsdk.model.IMUser;
import com.mob.tools.utils.ResHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserTest {

	private final ImWorld.Events events = new ImWorld.Events();
	private PeerClient bob;

	@Before
	public void setUp() throws Throwable {
		ImWorld.start();
		MobIM.addGeneralReceiver(events);
		ImWorld.signIn(events, ImWorld.newUserId("amy"));
		// The PeerClient constructor only registers and logs bob in over HTTP. That is enough for
		// him to be found by blacklist and user-info calls.
		bob = new PeerClient(ImWorld.newUserId("bob"));
	}

	@After
	public void tearDown() throws Exception {
		ImWorld.signOut(events);
		MobIM.removeGeneralReceiver(events);
	}

	@Test
	public void blacklistAddCheckListRemove() throws Throwable {
		IUserManager users = MobIM.getUserManager();
		ImWorld.Result<Void> added = new ImWorld.Result<Void>();
		users.addToBlacklist(bob.appUserId, added);
		added.get();
		// check asks checkBlack for the flag, separately from the list call below.
		assertTrue(check(bob.appUserId));
		ImWorld.Result<List<IMUser>> list = new ImWorld.Result<List<IMUser>>();
		users.getBlackList(list);
		// Index 0 must be bob, the only user added in this test.
		assertEquals(bob.appUserId, list.get().get(0).getId());

		ImWorld.Result<Void> removed = new ImWorld.Result<Void>();
		users.removeFromBlacklist(bob.appUserId, removed);
		removed.get();
		assertFalse(check(bob.appUserId));
		list = new ImWorld.Result<List<IMUser>>();
		users.getBlackList(list);
		// After removal the list comes back empty rather than holding bob.
		assertTrue(list.get().isEmpty());
	}

	@Test
	public void getUserInfo() throws Throwable {
		ImWorld.Result<IMUser> info = new ImWorld.Result<IMUser>();
		MobIM.getUserManager().getUserInfo(bob.appUserId, info);
		assertEquals(bob.appUserId, info.get().getId());
		assertEquals(bob.appUserId + " nick", info.get().getNickname());
	}

	@Test
	public void aStoredTokenTheServerRefusesIsRenewed() throws Throwable {
		// The in-memory token is dropped and a ".token" file holding "expired" is written to the
		// cache dir and loaded. The next request therefore carries a token the server refuses. The
		// test passes only if the SDK obtains a new token and the request still succeeds.
		BaseProtocols.clearToken();
		HashMap<String, Object> stale = new HashMap<String, Object>();
		stale.put("token", "expired");
		ResHelper.saveObjectToFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), ".token").getPath(), stale);
		BaseProtocols.loadToken(false);
		ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
		ImWorld.Result<IMUser> info = new ImWorld.Result<IMUser>();
		MobIM.getUserManager().getUserInfo(bob.appUserId, info);
		assertEquals(bob.appUserId, info.get().getId());
	}

	@Test
	public void anUnknownUserFailsWithMinus3AndASignedOutUserWithMinus5() throws Throwable {
		ImWorld.Result<Void> added = new ImWorld.Result<Void>();
		// The nanoTime-suffixed id is never registered, which the manager reports as -3.
		MobIM.getUserManager().addToBlacklist("nobody-" + System.nanoTime(), added);
		assertEquals(-3, added.error());

		// Once signed out, the same manager rejects calls with OPERATION_USER_NOT_LOGIN.
		ImWorld.signOut(events);
		ImWorld.Result<List<IMUser>> list = new ImWorld.Result<List<IMUser>>();
		MobIM.getUserManager().getBlackList(list);
		assertEquals(MobIMErrorCode.OPERATION_USER_NOT_LOGIN, list.error());
	}

	/**
	 * Wraps checkBlack's callback and returns the Boolean it delivered.
	 */
	private static boolean check(String userId) throws InterruptedException {
		ImWorld.Result<Boolean> black = new ImWorld.Result<Boolean>();
		MobIM.getUserManager().checkBlack(userId, black);
		return black.get();
	}
}
