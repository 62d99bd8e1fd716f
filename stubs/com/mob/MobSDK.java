/*
 * Stand-in for the maker's library: the host app's init, and a plain stand-in of the sign-in service.
 * signIn and signOut play the app's sign-in; the users live in the IM server stand-in's registry, reached
 * through MobCommunicator (see the mob.api.host setting there).
 */
package com.mob;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class MobSDK {

	private static final String API = "http://api.service.example";
	private static volatile Context context;
	private static volatile String appkey;
	private static final List<MobUser.UserWatcher> watchers = new ArrayList<MobUser.UserWatcher>();

	public static void init(Context ctx, String appKey) {
		context = ctx.getApplicationContext();
		appkey = appKey;
	}

	public static Context getContext() {
		return context;
	}

	public static String getAppkey() {
		return appkey;
	}

	public static void addUserWatcher(MobUser.UserWatcher watcher) {
		synchronized (watchers) {
			watchers.add(watcher);
		}
	}

	/** Signs an app user in: the registry gives the user's muid, then every watcher hears of it. */
	public static MobUser signIn(String appUserId, String nickName, String avatar, HashMap<String, Object> extra)
			throws Throwable {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("appkey", appkey);
		params.put("appUserId", appUserId);
		params.put("nickname", nickName);
		params.put("avatar", avatar);
		params.put("appUserMap", extra);
		HashMap<String, Object> res = (HashMap<String, Object>) communicator().requestSynchronized(params,
				API + "/stub/user/signin", false);
		MobUser user = new MobUser(appUserId, (String) res.get("muid"), nickName, avatar, extra);
		tellWatchers(user);
		return user;
	}

	public static void signOut() {
		tellWatchers(new MobUser(null, null, null, null, null));
	}

	/** App user ids to muids; ids the registry doesn't know are left out, and a failed request gives null. */
	public static HashMap<String, String> exchangeIds(String[] ids) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("appkey", appkey);
		params.put("ids", Arrays.asList(ids));
		try {
			HashMap<String, Object> res = (HashMap<String, Object>) communicator().requestSynchronized(params,
					API + "/stub/user/ids", false);
			HashMap<String, String> map = new HashMap<String, String>();
			for (String id : ids) {
				if (res.get(id) != null) {
					map.put(id, (String) res.get(id));
				}
			}
			return map;
		} catch (Throwable t) {
			return null;
		}
	}

	private static MobCommunicator communicator() {
		return new MobCommunicator(1024, null, null);
	}

	private static void tellWatchers(MobUser user) {
		List<MobUser.UserWatcher> list;
		synchronized (watchers) {
			list = new ArrayList<MobUser.UserWatcher>(watchers);
		}
		for (MobUser.UserWatcher w : list) {
			w.onUserStateChange(user);
		}
	}
}
