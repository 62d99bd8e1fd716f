/*
 * Translates intents into receiver calls on a single target. Message intents carry a list of
 * IMMessage under "msg". Connection intents carry a status and, when disconnecting, a reason that
 * is mapped to a MobIMErrorCode. IMSDKImpl sets the target to a dynamic proxy built over this
 * class's own two interfaces, which is why the casts to either interface succeed.
 */
package com.mob.imsdk.chat;

import android.content.Context;
import android.content.Intent;

import com.mob.imsdk.MobIMErrorCode;
import com.mob.imsdk.MobIMMessageReceiver;
import com.mob.imsdk.MobIMReceiver;
import com.mob.imsdk.biz.ImLog;
import com.mob.imsdk.model.IMMessage;

import java.util.ArrayList;
import java.util.List;

public final class IMReceiverDispatcher implements MobIMMessageReceiver, MobIMReceiver {

	static final String IM_INTENT_MESSAGE_FILTER = "com.mob.im.intent.MESSAGE_RECEIVED";
	static final String IM_INTENT_CONN_STATUS_CHANGED_FILTER = "com.mob.im.intent.CONNECT_STATUS_CHANGED";

	/**
	 * Must implement both MobIMMessageReceiver and MobIMReceiver. While it is null, every dispatch
	 * and callback is dropped.
	 */
	private Object target;

	public final void dispatchBroadcast(Context context, Intent intent) {
		// Logs before the target check, so intents dropped for lack of a target still appear in
		// the log.
		ImLog.getInstance().d("onReceive action: " + intent.getAction() + ", extras = " + intent.getExtras());
		if (target == null) {
			return;
		}
		String action = intent.getAction();
		if (IM_INTENT_MESSAGE_FILTER.equals(action)) {
			ArrayList<IMMessage> msgList = (ArrayList<IMMessage>) intent.getSerializableExtra("msg");
			// A missing or empty message list produces no callback.
			if (msgList != null && msgList.size() > 0) {
				onMessageReceived(msgList);
			}
		} else if (IM_INTENT_CONN_STATUS_CHANGED_FILTER.equals(action)) {
			int status = intent.getIntExtra("status", 0);
			String json = intent.getStringExtra("json");
			// Status 1 means connected, 2 connecting and 3 disconnected; other values are ignored.
			if (status == 1) {
				onConnected();
			} else if (status == 2) {
				onConnecting();
			} else if (status == 3) {
				int reason = intent.getIntExtra("reason", 0);
				// Reasons 1, 3 and 4 map to an interrupted connection, 2 and 6 to an account
				// error, and 5 to a login on another device. Anything else, including the default
				// 0, counts as interrupted. For example, sendConnectStatus(…, 3, 6, …) yields
				// CONNECT_ERROR_ACCOUNT_EXCEPTION.
				if (reason == 1
						|| reason == 3
						|| reason == 4) {
					onDisconnected(MobIMErrorCode.CONNECT_ERROR_INTERRUPT);
				} else if (reason == 2
						|| reason == 6) {
					onDisconnected(MobIMErrorCode.CONNECT_ERROR_ACCOUNT_EXCEPTION);
				} else if (reason == 5) {
					onDisconnected(MobIMErrorCode.CONNECT_ERROR_ACCOUNT_LOGIN_ANOTHER_DEVICE);
				} else {
					onDisconnected(MobIMErrorCode.CONNECT_ERROR_INTERRUPT);
				}
			}
		}
	}

	public void setTarget(Object obj) {
		target = obj;
	}

	@Override
	public void onMessageReceived(List<IMMessage> list) {
		if (target != null) {
			((MobIMMessageReceiver) target).onMessageReceived(list);
		}
	}

	@Override
	public void onConnected() {
		if (target != null) {
			((MobIMReceiver) target).onConnected();
		}
	}

	@Override
	public void onConnecting() {
		if (target != null) {
			((MobIMReceiver) target).onConnecting();
		}
	}

	@Override
	public void onDisconnected(int code) {
		if (target != null) {
			((MobIMReceiver) target).onDisconnected(code);
		}
	}
}
