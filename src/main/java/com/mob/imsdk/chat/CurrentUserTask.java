/*
 * Reads the current IM user on whatever thread runs this task, logs it, then posts a message
 * through UIHandler whose handler passes that user to the callback's onSuccess, including when no
 * user is logged in and the value is null.
 */
package com.mob.imsdk.chat;

import android.os.Handler;
import android.os.Message;

import com.mob.imsdk.MobIMCallback;
import com.mob.imsdk.biz.ImLog;
import com.mob.imsdk.model.IMUser;
import com.mob.tools.utils.UIHandler;

/** 获取当前用户信息 */
class CurrentUserTask implements Runnable {
	final IMSDKImpl owner;
	final MobIMCallback callback;

	CurrentUserTask(IMSDKImpl owner, MobIMCallback cb) {
		this.owner = owner;
		this.callback = cb;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void run() {
		final IMUser user = IMSDKImpl.getCurrentIMUser();
		ImLog.getInstance().d("getCurrentIMUser imUser = " + user);
		UIHandler.sendEmptyMessage(0, new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				callback.onSuccess(user);
				return false;
			}
		});
	}

}
