/*
 * Carries one user's profile as a plain serializable bean, used for a message's sender and for a
 * group's owner and members.
 */
package com.mob.imsdk.model;

import com.mob.tools.proguard.ClassKeeper;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 用户信息
 */
public class IMUser implements ClassKeeper, Serializable {

	private String id;
	private String nickname;
	private String avatar;
	/**
	 * Filled on users in a group's member list; it stays null for a member who never set one, as
	 * GroupTest checks after updateUserNickname.
	 */
	private String groupNickname;
	private HashMap<String, Object> extra;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getGroupNickname() {
		return groupNickname;
	}

	public void setGroupNickname(String groupNickname) {
		this.groupNickname = groupNickname;
	}

	public HashMap<String, Object> getExtra() {
		return extra;
	}

	public void setExtra(HashMap<String, Object> extra) {
		this.extra = extra;
	}

}
