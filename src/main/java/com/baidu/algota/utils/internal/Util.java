/*
 * Supplies the fixed platform string that goes out in the device info.
 */
package com.baidu.algota.utils.internal;

/**
 * 平台信息
 */
public class Util {

    private static final String OS = "android";

    /**
     * The platform name that config hands to the native layer.
     */
    public static String getOS() {
        return OS;
    }
}
