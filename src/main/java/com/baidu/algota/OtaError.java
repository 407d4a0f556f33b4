package com.baidu.algota;

/**
 * OTA错误码
 */
public final class OtaError {

    /**
     * 网络连接没有建立起来
     */
    public static final int ERROR_NETWORK_NOT_AVAILABLE = 2100;

    /**
     * Ota客户端内部错误。解析URL的时候出错
     */
    public static final int ERROR_CLIENT_RESOLVE_URL = 5004;
    /**
     * Ota客户端内部错误。url不是https协议
     */
    public static final int ERROR_CLIENT_NEED_HTTPS_URL = 5005;

}
