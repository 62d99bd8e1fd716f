/*
 * Describes one reminder source, such as a system sender, as a plain serializable bean that
 * getReminderList returns. unreadMsgCount counts that source's unread reminder messages, and
 * disturb marks it as muted; nothing in this class changes either value.
 */
package com.mob.imsdk.model;

import com.mob.tools.proguard.ClassKeeper;

import java.io.Serializable;

/**
 * 提醒信息
 */
public class IMReminder implements ClassKeeper, Serializable {

	private String id;
	private String name;
	private String avatar;
	private long createTime;
	private boolean disturb;
	private int unreadMsgCount;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public boolean isDisturb() {
		return disturb;
	}

	public void setDisturb(boolean disturb) {
		this.disturb = disturb;
	}

	public int getUnreadMsgCount() {
		return unreadMsgCount;
	}

	public void setUnreadMsgCount(int unreadMsgCount) {
		this.unreadMsgCount = unreadMsgCount;
	}

}
