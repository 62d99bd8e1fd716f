/*
 * Mutable holder for one conversation. type decides which info field is meaningful: in
 * IMProtocols.getConversationList, TYPE_USER fills otherInfo, TYPE_GROUP fills groupInfo and
 * TYPE_REMINDER fills reminderInfo, leaving the other two null. Setters do no validation, so
 * callers must keep type and the filled info field consistent.
 */
package com.mob.imsdk.model;

import com.mob.tools.proguard.ClassKeeper;

/**
 * 会话信息
 */
public class IMConversation implements ClassKeeper {

	private String id;
	private int type;
	private boolean disturb;
	private long createTime;
	private IMUser otherInfo;
	private IMGroup groupInfo;
	private IMMessage lastMessage;
	/**
	 * Plain int with no bounds check in the setter.
	 */
	private int unreadMsgCount;
	private IMReminder reminderInfo;

	/**
	 * Values of type. getConversationList compares the parsed server type against these constants,
	 * and anything else leaves every info field unset.
	 */
	public static final int TYPE_REMINDER = 1;
	public static final int TYPE_USER = 2;
	public static final int TYPE_GROUP = 3;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isDisturb() {
		return disturb;
	}

	public void setDisturb(boolean disturb) {
		this.disturb = disturb;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public IMUser getOtherInfo() {
		return otherInfo;
	}

	public void setOtherInfo(IMUser otherInfo) {
		this.otherInfo = otherInfo;
	}

	public IMGroup getGroupInfo() {
		return groupInfo;
	}

	public void setGroupInfo(IMGroup groupInfo) {
		this.groupInfo = groupInfo;
	}

	public IMMessage getLastMessage() {
		return lastMessage;
	}

	public void setLastMessage(IMMessage lastMessage) {
		this.lastMessage = lastMessage;
	}

	public int getUnreadMsgCount() {
		return unreadMsgCount;
	}

	public void setUnreadMsgCount(int unreadMsgCount) {
		this.unreadMsgCount = unreadMsgCount;
	}

	public IMReminder getReminderInfo() {
		return reminderInfo;
	}

	public void setReminderInfo(IMReminder reminderInfo) {
		this.reminderInfo = reminderInfo;
	}

}
