/*
 * Callback interface through which the SDK reports named events with string parameters.
 */
package com.baidu.algota;

/**
 * The app's listener: OtaServiceManager calls it with "ota.ready" and "ota.revert".
 */
public interface IOTAEventListener {

    public void onEvent(String name, String params);
}
