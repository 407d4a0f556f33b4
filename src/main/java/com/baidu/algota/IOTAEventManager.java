/*
 * Declares how OTA event listeners are registered and removed, and how named events are sent.
 */
package com.baidu.algota;

public interface IOTAEventManager {

    public void registerListener(IOTAEventListener eventListener);

    public void unregisterListener(IOTAEventListener eventListener);

    public void send(String name, String params, byte[] data, int offset, int length);
}
