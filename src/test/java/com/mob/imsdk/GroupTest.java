/*
 * Checks the group manager against the test IM server, with one signed-in user, ann, and a second
 * user, bob, whose PeerClient sends its own requests. setUp connects ann and waits for it;
 * tearDown signs out and waits for the disconnect before removing the listener. Each test drives
 * the asynchronous group calls through ImWorld.Result, whose get or error blocks while the main
 * looper runs. The tests cover creation, membership, owner-only administration, transfer and error
 * codes.
 */
package com.mob.imsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mob.MobSDK;
import com.mob.imsdk.model.IMGroup;
import com.mob.imsdk.model.IMUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GroupTest {

	private final ImWorld.Events events = new ImWorld.Events();
	private String me;
	private PeerClient bob;
	private IGroupManager groups;

	@Before
	public void setUp() throws Throwable {
		ImWorld.start();
		MobIM.addGeneralReceiver(events);
		me = ImWorld.newUserId("ann");
		// ImWorld.signIn returns only after a new connected event, so the group calls in each test
		// run on a live connection.
		ImWorld.signIn(events, me);
		bob = new PeerClient(ImWorld.newUserId("bob"));
		groups = MobIM.getGroupManager();
	}

	@After
	public void tearDown() throws Exception {
		// Signing out before removing the listener lets signOut record the disconnect it waits
		// for; the other order would time out.
		ImWorld.signOut(events);
		MobIM.removeGeneralReceiver(events);
	}

	@Test
	public void createWithAndWithoutMembersThenGetInfoAndFind() throws Throwable {
		ImWorld.Result<IMGroup> alone = new ImWorld.Result<IMGroup>();
		// A null member array is accepted: the creator alone makes memberSize 1 and becomes the
		// owner.
		groups.createGroup("solo", "just me", null, alone);
		assertEquals(me, alone.get().getOwnerId());
		assertEquals(1, alone.get().getMemberSize());

		ImWorld.Result<IMGroup> created = new ImWorld.Result<IMGroup>();
		groups.createGroup("pair", "us", new String[] {bob.appUserId}, created);
		String id = created.get().getId();
		// The creator counts as a member, so one invited id gives a size of 2.
		assertEquals(2, created.get().getMemberSize());

		IMGroup full = info(id, true);
		assertEquals(2, full.getMemberList().size());
		assertTrue(ids(full.getMemberList()).contains(bob.appUserId));
		// Asking without members leaves memberList null rather than empty.
		assertNull(info(id, false).getMemberList());

		ImWorld.Result<IMGroup> found = new ImWorld.Result<IMGroup>();
		groups.findGroup(id, found);
		assertEquals("pair", found.get().getName());
	}

	@Test
	public void joinListAndExit() throws Throwable {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("name", "bob's");
		// bob creates the group through the server without ann, so joinGroup is what adds her.
		String id = (String) bob.call("/group/add", params).get("id");

		ImWorld.Result<IMGroup> joined = new ImWorld.Result<IMGroup>();
		groups.joinGroup(id, joined);
		assertTrue(ids(joined.get().getMemberList()).contains(me));
		ImWorld.Result<List<IMGroup>> list = new ImWorld.Result<List<IMGroup>>();
		groups.getGroupList(list);
		assertEquals(id, list.get().get(0).getId());

		ImWorld.Result<Void> exited = new ImWorld.Result<Void>();
		groups.exitGroup(id, exited);
		exited.get();
		list = new ImWorld.Result<List<IMGroup>>();
		groups.getGroupList(list);
		// After she leaves her only group, the list comes back null rather than empty.
		assertNull(list.get());
	}

	@Test
	public void ownerAdministersTheGroupUntilItIsTransferred() throws Throwable {
		PeerClient carl = new PeerClient(ImWorld.newUserId("carl"));
		ImWorld.Result<IMGroup> created = new ImWorld.Result<IMGroup>();
		groups.createGroup("team", "desc", new String[] {bob.appUserId}, created);
		String id = created.get().getId();

		ImWorld.Result<Void> invited = new ImWorld.Result<Void>();
		groups.inviteUserIntoGroup(id, new String[] {carl.appUserId}, invited);
		invited.get();
		// Three members: ann, bob and the invited carl.
		assertEquals(3, info(id, true).getMemberList().size());
		info(id, false);
		ImWorld.Result<Void> removed = new ImWorld.Result<Void>();
		groups.removeUserFromGroup(id, new String[] {carl.appUserId}, removed);
		removed.get();
		assertEquals(2, info(id, true).getMemberList().size());

		ImWorld.Result<Void> updated = new ImWorld.Result<Void>();
		groups.updateGroupInfo(id, "team2", "desc2", "notice2", updated);
		updated.get();
		IMGroup group = info(id, false);
		assertEquals("team2", group.getName());
		assertEquals("desc2", group.getDesc());
		assertEquals("notice2", group.getNotice());

		ImWorld.Result<Void> nick = new ImWorld.Result<Void>();
		groups.updateUserNickname(id, "boss", nick);
		nick.get();
		for (IMUser u : info(id, true).getMemberList()) {
			// Only the member who renamed herself gets a group nickname; every other member's
			// stays null.
			assertEquals(u.getId().equals(me) ? "boss" : null, u.getGroupNickname());
		}

		ImWorld.Result<Void> transferred = new ImWorld.Result<Void>();
		groups.transferGroup(id, bob.appUserId, transferred);
		transferred.get();
		assertEquals(bob.appUserId, info(id, false).getOwnerId());
		ImWorld.Result<Void> refused = new ImWorld.Result<Void>();
		groups.updateGroupInfo(id, "mine again", null, null, refused);
		// Once bob owns the group, ann's update is refused with 4030001 instead of succeeding.
		assertEquals(4030001, refused.error());
	}

	@Test
	public void ownerAdministersAGroupNoLongerStoredLocally() throws Throwable {
		ImWorld.Result<IMGroup> created = new ImWorld.Result<IMGroup>();
		groups.createGroup("team", "desc", new String[] {bob.appUserId}, created);
		String id = created.get().getId();
		// A switch of user empties the previous user's tables.
		MobSDK.signIn(ImWorld.newUserId("kim"), "Kim", null, null);
		// Switching to kim and back leaves ann without the group in her local tables, so the
		// update and transfer below have only the id to work from.
		MobSDK.signIn(me, "Ann", null, null);

		ImWorld.Result<Void> updated = new ImWorld.Result<Void>();
		groups.updateGroupInfo(id, "team2", null, null, updated);
		updated.get();
		ImWorld.Result<Void> transferred = new ImWorld.Result<Void>();
		groups.transferGroup(id, bob.appUserId, transferred);
		transferred.get();
		assertEquals(bob.appUserId, info(id, false).getOwnerId());
	}

	@Test
	public void anEmptyOrUnknownGroupIdFails() throws Throwable {
		ImWorld.Result<IMGroup> join = new ImWorld.Result<IMGroup>();
		groups.joinGroup("", join);
		// An empty id is rejected with -2 by both joinGroup and getGroupInfo, while the unknown id
		// "404" gets 4040002 instead.
		assertEquals(-2, join.error());
		ImWorld.Result<IMGroup> get = new ImWorld.Result<IMGroup>();
		groups.getGroupInfo("", true, get);
		assertEquals(-2, get.error());
		ImWorld.Result<IMGroup> find = new ImWorld.Result<IMGroup>();
		groups.findGroup("404", find);
		assertEquals(4040002, find.error());
	}

	/**
	 * Blocks until getGroupInfo answers and fails the test on an error; withMembers decides
	 * whether memberList is filled.
	 */
	private IMGroup info(String id, boolean withMembers) throws InterruptedException {
		ImWorld.Result<IMGroup> got = new ImWorld.Result<IMGroup>();
		groups.getGroupInfo(id, withMembers, got);
		return got.get();
	}

	/**
	 * Joins the member ids, each followed by a space, into one string for contains checks; a null
	 * list throws NullPointerException.
	 */
	private static String ids(List<IMUser> users) {
		StringBuilder sb = new StringBuilder();
		for (IMUser u : users) {
			sb.append(u.getId()).append(' ');
		}
		return sb.toString();
	}
}
