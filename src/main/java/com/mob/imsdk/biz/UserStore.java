/*
 * Stores the current user map and the last message time in a SharePrefrenceHelper store named
 * "IM_SDK", version 1. The store is opened lazily on first access.
 */
package com.mob.imsdk.biz;

import com.mob.MobSDK;
import com.mob.tools.utils.SharePrefrenceHelper;

import java.util.HashMap;

/**
 * 用户信息保存
 * */
public class UserStore {
	private static SharePrefrenceHelper prefs;

	/**
	 * Synchronized so concurrent first calls open the store only once.
	 */
	private static synchronized void ensureOpen() {
		if(prefs == null) {
			prefs = new SharePrefrenceHelper(MobSDK.getContext());
			prefs.open("IM_SDK",1);
		}
	}

	public static HashMap<String, Object> getUser(){
        ensureOpen();
		return (HashMap<String, Object>)prefs.get("USER");
	}

	/**
	 * Passing null removes the stored user instead of storing null.
	 */
	public static void setUser(HashMap<String, Object> user){
        ensureOpen();
		if(user == null){
			prefs.remove("USER");
		}else{
			prefs.put("USER",user);
		}
	}

	/**
	 * Saved under "lastMsgCT"; getLastMsgTime reads the same key.
	 */
	public static void setLastMsgTime(long lastMsgTime) {
		ensureOpen();
		prefs.putLong("lastMsgCT", lastMsgTime);
	}

	public static long getLastMsgTime() {
		ensureOpen();
		return prefs.getLong("lastMsgCT");
	}
}
