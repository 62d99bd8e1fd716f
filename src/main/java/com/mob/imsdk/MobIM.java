/*
 * Static entry point to the IM SDK. Class loading computes the numeric version code and creates
 * one shared IMSDKImpl, and the user, group and chat manager getters delegate to that instance.
 * Receiver registration and the one-user storage flag call static methods of IMSDKImpl and do not
 * use the instance.
 */
package com.mob.imsdk;

import com.mob.imsdk.chat.IMSDKImpl;
import com.mob.imsdk.model.IMUser;
import com.mob.tools.proguard.ClassKeeper;

public class MobIM implements ClassKeeper {

    public static final String SDK_TAG = "MOBIM";

    /**
     * IM SDK版本号
     */
    public static final String SDK_VERSION_NAME = "1.0.0";
    public static final int SDK_VERSION_CODE;

    private static IMSDKImpl impl;

    static {
        // 每段版本号占两位十进制数字
        int code = 0;
        String[] parts = SDK_VERSION_NAME.split("\\.");
        for (String part : parts) {
            // For "1.0.0", code goes 1, then 100, then 10000. A segment that is not a number makes
            // parseInt throw while the class loads.
            code = code * 100 + Integer.parseInt(part);
        }
        SDK_VERSION_CODE = code;
        // Creating the instance here lets the manager getters, which skip ensureInit, find impl
        // already set.
        ensureInit();
    }


    /**
     * Synchronized so that concurrent first calls create only one IMSDKImpl.
     */
    private static synchronized void ensureInit() {
        if (impl == null) {
            impl = new IMSDKImpl();
        }
    }

    /**
     * 获取当前用户
     */
    public static void getCurrentIMUser(MobIMCallback<IMUser> callback) {
        ensureInit();
        impl.getCurrentUser(callback);
    }

    /**
     * IMUser管理器
     */
    public static IUserManager getUserManager() {
        return impl.getUserManager();
    }

    /**
     * 群组管理器
     */
    public static IGroupManager getGroupManager() {
        return impl.getGroupManager();
    }

    /**
     * 聊天管理器
     */
    public static IChatManager getChatManager() {
        return impl.getChatManager();
    }


    ///////////////////////////////////////////////
    ///                IM接收器
    ///////////////////////////////////////////////

    /**
     * IM消息接收器，消息回调
     *
     * @param receiver 消息接收器
     */
    public static void addMessageReceiver(MobIMMessageReceiver receiver) {
        IMSDKImpl.addMessageReceiver(receiver);
    }

    /**
     * IM接收器，通用消息回调
     *
     * @param receiver 消息接收器
     */
    public static void addGeneralReceiver(MobIMReceiver receiver) {
        IMSDKImpl.addReceiver(receiver);
    }

    /**
     * @param receiver 消息接收器
     */
    public static void removeMessageReceiver(MobIMMessageReceiver receiver) {
        IMSDKImpl.removeMessageReceiver(receiver);
    }

    /**
     * @param receiver 消息接收器
     */
    public static void removeGeneralReceiver(MobIMReceiver receiver) {
        IMSDKImpl.removeReceiver(receiver);
    }


    /**
     * 是否只保留当前登录用户的信息在本地数据库
     */
    public static void setOnlySaveOneUserInfo(boolean enable) {
        IMSDKImpl.setOnlySaveOneUserInfo(enable);
    }


}
