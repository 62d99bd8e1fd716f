/*
 * Turns incoming Intents into calls on a proxy set through setProxy. Message intents forward their
 * "msg" list, and connection-status intents become connected, connecting or disconnected calls.
 * While the proxy is null every intent is dropped. Each forwarding method casts the proxy to the
 * interface it needs, so the proxy must implement MobIMMessageReceiver or MobIMReceiver for the
 * calls it receives, or the cast throws.
 */
package com.mob.imsdk.impl;

import android.content.Context;
import android.content.Intent;

import com.mob.imsdk.MobIMMessageReceiver;
import com.mob.imsdk.MobIMReceiver;
import com.mob.imsdk.biz.h;
import com.mob.imsdk.model.IMMessage;

import java.util.ArrayList;
import java.util.List;

public final class InnerIMReceiver implements MobIMMessageReceiver, MobIMReceiver {
    public static final String INTENT_MESSAGE_RECEIVED = "com.mob.im.intent.MESSAGE_RECEIVED";
    public static final String INTENT_CONNECT_STATUS_CHANGED = "com.mob.im.intent.CONNECT_STATUS_CHANGED";
    private Object proxy;

    public InnerIMReceiver() {
    }

    public final void onReceive(Context context, Intent inetnt) {
        // The log line is written before the proxy check, so intents are logged even when they are
        // dropped.
        h.b().d("onReceive action: " + inetnt.getAction() + ", extras = " + inetnt.getExtras(), new Object[0]);
        if(this.proxy != null) {
            String action = inetnt.getAction();
            ArrayList messages;
            if("com.mob.im.intent.MESSAGE_RECEIVED".equals(action)) {
                // The "msg" extra must be an ArrayList; a missing or empty list is not forwarded.
                messages = (ArrayList)inetnt.getSerializableExtra("msg");
                if(messages != null && messages.size() > 0) {
                    this.onMessageReceived(messages);
                }
            } else if("com.mob.im.intent.CONNECT_STATUS_CHANGED".equals(action)) {
                int status = inetnt.getIntExtra("status", 0);
                String json = inetnt.getStringExtra("json");
                // Status 1 means connected, 2 connecting and 3 disconnected; any other status,
                // including a missing extra read as 0, is ignored.
                if(status == 1) {
                    this.onConnected();
                } else {
                    int error;
                    if(status == 2) {
                        this.onConnecting();
                    } else if(status == 3) {
                        error = inetnt.getIntExtra("reason", 0);
                        // Reason 5 maps to 9002, reasons 2 and 6 map to 9001, and reasons 1, 3 and
                        // 4 and any other value, including a missing extra read as 0, map to 9003.
                        if(error != 1 && error != 3 && error != 4) {
                            if(error == 5) {
                                this.onDisconnected(9002);
                            } else if(error != 2 && error != 6) {
                                this.onDisconnected(9003);
                            } else {
                                this.onDisconnected(9001);
                            }
                        } else {
                            this.onDisconnected(9003);
                        }
                    }
                }
            }
        }

    }

    public void setProxy(Object proxy) {
        this.proxy = proxy;
    }

    public void onMessageReceived(List<IMMessage> messages) {
        if(this.proxy != null) {
            ((MobIMMessageReceiver)this.proxy).onMessageReceived(messages);
        }

    }

    public void onConnected() {
        if(this.proxy != null) {
            ((MobIMReceiver)this.proxy).onConnected();
        }

    }

    public void onConnecting() {
        if(this.proxy != null) {
            ((MobIMReceiver)this.proxy).onConnecting();
        }

    }

    public void onDisconnected(int error) {
        if(this.proxy != null) {
            ((MobIMReceiver)this.proxy).onDisconnected(error);
        }

    }
}
