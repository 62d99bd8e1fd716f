/*
 * Backs the proxy that serves as the dispatcher's target. It chooses a listener map by the
 * interface that declares the invoked method. For each registered listener it posts one UIHandler
 * message that calls the same method with the same arguments. Failures are logged per listener,
 * and the method always returns null, which suits the void receiver methods.
 */
package com.mob.imsdk.chat;

import android.os.Handler;
import android.os.Message;

import com.mob.imsdk.MobIMMessageReceiver;
import com.mob.imsdk.MobIMReceiver;
import com.mob.imsdk.biz.ImLog;
import com.mob.tools.utils.UIHandler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Map;

class ReceiverProxyHandler implements InvocationHandler {
	final IMSDKImpl owner;

	ReceiverProxyHandler(IMSDKImpl owner) {
		this.owner = owner;
	}

	@Override
	public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
		try {
			Class<?> cls = method.getDeclaringClass();
			if (cls == MobIMReceiver.class) {
				// Iterates the live static map at dispatch time, so listeners added later receive
				// only later events.
				for (final Map.Entry<String, MobIMReceiver> entry : IMSDKImpl.mobReceivers.entrySet()) {
					UIHandler.sendEmptyMessage(0, new Handler.Callback() {
						public boolean handleMessage(Message msg) {
							try {
								method.invoke(entry.getValue(), args);
							} catch (Throwable t) {
								ImLog.getInstance().d(t);
							}
							return false;
						}
					});
				}
			} else if (cls == MobIMMessageReceiver.class) {
				for (final Map.Entry<String, MobIMMessageReceiver> entry : IMSDKImpl.messageReceivers.entrySet()) {
					UIHandler.sendEmptyMessage(0, new Handler.Callback() {
						public boolean handleMessage(Message msg) {
							try {
								method.invoke(entry.getValue(), args);
							} catch (Throwable t) {
								ImLog.getInstance().d(t);
							}
							return false;
						}
					});
				}
			}
		} catch (Throwable t) {
			ImLog.getInstance().d(t);
		}
		return null;
	}
}
