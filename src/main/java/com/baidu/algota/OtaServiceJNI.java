/*
 * Declares the static native entry points through which OtaServiceManager hands configuration to
 * the native OTA library and starts, stops or cancels its work. The values passed include pid,
 * storage path, module, URL, cuid, platform, log level, algorithm versions and external fields.
 * The library must be loaded with System.loadLibrary before any of these methods is called, or the
 * call throws UnsatisfiedLinkError.
 */
package com.baidu.algota;

/**
 * OTA服务Jni层接口
 */
public class OtaServiceJNI {

    public static native void nativeSetPid(int pid);

    public static native void nativeSetModule(String param);

    /**
     * OtaServiceManager calls this from its single-thread timer task and ignores the returned int.
     */
    public static native int nativeStart();

    public static native void nativeSetErrorCode(int param);

    public static native boolean nativeGetModelPoolStatus();

    public static native String nativeGetModelPoolPath();

    public static native void nativeSetPlat(String param);

    public static native void nativeSetUrl(String param);

    /**
     * 初始化
     */
    public static native void nativeInitNetwork();

    public static native void nativeCheckLocalOtaStatus();

    public static native void setLogLevel(int level);

    /**
     * 设置存储路径
     */
    public static native int nativeSetPath(String param);

    /**
     * 设置算法平台
     */
    public static native int setAlgType(String alg, String type);

    public static native void nativeSetCuid(String cuid);

    /**
     * 停止ota
     */
    public static native int nativeStop();

    /**
     * OtaServiceManager's stopOta and cancelDownloader return this int unchanged.
     */
    public static native int nativeCancelDownloader();

    /**
     * 数据收集触发器设置接口
     */
    public static native void setCollectionTrigger(boolean isEnable);

    /**
     * Receives the whole external JSON object as a string, sent again in full on every
     * OtaServiceManager.setExternal call.
     */
    public static native void setExternal(String param);

    public static native void nativeSetCurrentPath(String param);

    public static native void debugWriteAnalysisInterceptor();
}
