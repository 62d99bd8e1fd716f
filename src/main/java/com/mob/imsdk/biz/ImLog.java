/*
 * Gives the SDK its own NLog logger tagged "MOBIM". It registers a LogsCollector that reports the
 * tag and SDK_VERSION_CODE, and callers fetch the shared instance through getInstance.
 */
package com.mob.imsdk.biz;

import com.mob.commons.logcollector.LogsCollector;
import com.mob.imsdk.MobIM;
import com.mob.tools.log.NLog;

public class ImLog extends NLog {

    /**
     * Private, so instances come only through newInstance.
     */
    private ImLog(){
        //其他的相关自己的初始化
        LogsCollector collector = new LogsCollector() {
            @Override
            protected int getSDKVersion() {
                return MobIM.SDK_VERSION_CODE;
            }

            @Override
            protected String getSDKTag() {
                return "MOBIM";
            }
        };
        setCollector("MOBIM",collector/*Collector实例*/);
    }

    protected String getSDKTag(){
        return "MOBIM";
    }
    public static NLog newInstance(){
        return new ImLog();
    }

    public static NLog getInstance(){
        // Looks up the logger registered for the "MOBIM" tag through NLog.
        return getInstanceForSDK("MOBIM", true);
    }
}
