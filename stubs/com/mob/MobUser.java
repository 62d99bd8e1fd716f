/*
 * Stand-in for the maker's library: the user that the sign-in stand-in (MobSDK) hands to its watchers.
 */
package com.mob;

import java.util.HashMap;

public class MobUser {

	private final String id;
	private final String mobUserId;
	private final String nickName;
	private final String avatar;
	private final HashMap<String, Object> extraInfo;

	MobUser(String id, String mobUserId, String nickName, String avatar, HashMap<String, Object> extraInfo) {
		this.id = id;
		this.mobUserId = mobUserId;
		this.nickName = nickName;
		this.avatar = avatar;
		this.extraInfo = extraInfo;
	}

	/** The app's own user id. */
	public String getId() {
		return id;
	}

	/** The id the IM server knows the user by. */
	public String getMobUserId() {
		return mobUserId;
	}

	public boolean isAnonymous() {
		return id == null;
	}

	public String getNickName() {
		return nickName;
	}

	public String getAvatar() {
		return avatar;
	}

	public HashMap<String, Object> getExtraInfo() {
		return extraInfo;
	}

	public interface UserWatcher {
		void onUserStateChange(MobUser user);
	}
}
