/*
 * Holds one group's details as a plain serializable bean that the group manager's callbacks
 * return; it has no logic of its own. Each field is read and written only through its getter and
 * setter, and nothing here keeps memberSize in step with memberList.
 */
package com.mob.imsdk.model;

import com.mob.tools.proguard.ClassKeeper;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 群组信息
 */
public class IMGroup implements ClassKeeper, Serializable {

	private String id;
	private String name;
	private String desc;
	private String notice;
	private int memberSize;
	private long createTime;
	/**
	 * The group tests compare only this id after a transfer; ownerInfo carries the owner as a full
	 * IMUser.
	 */
	private String ownerId;
	private IMUser ownerInfo;
	/**
	 * Left null when group info is fetched without members, as GroupTest checks, while memberSize
	 * is filled either way.
	 */
	private ArrayList<IMUser> memberList;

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

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getNotice() {
		return notice;
	}

	public void setNotice(String notice) {
		this.notice = notice;
	}

	public int getMemberSize() {
		return memberSize;
	}

	public void setMemberSize(int memberSize) {
		this.memberSize = memberSize;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public IMUser getOwnerInfo() {
		return ownerInfo;
	}

	public void setOwnerInfo(IMUser ownerInfo) {
		this.ownerInfo = ownerInfo;
	}

	public ArrayList<IMUser> getMemberList() {
		return memberList;
	}

	public void setMemberList(ArrayList<IMUser> memberList) {
		this.memberList = memberList;
	}

}
