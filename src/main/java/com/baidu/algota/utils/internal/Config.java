/*
 * Holds one process-wide switch that picks turbonet or the plain connection path; the field is
 * volatile so a change made on one thread is seen by request threads.
 */
package com.baidu.algota.utils.internal;

/**
 * SDK 配置
 */
public class Config {

    /**
     * On by default: requests go through turbonet whenever an engine is there, and
     * OtaServiceManager turns it off when its own engine could not be built.
     */
    private static volatile boolean useTurbonet = true;

    public static boolean isUseTurbonet() {
        return useTurbonet;
    }

    public static void setUseTurbonet(boolean use) {
        useTurbonet = use;
    }
}
