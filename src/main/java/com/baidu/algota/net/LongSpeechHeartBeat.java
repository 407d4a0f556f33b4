/*
 * Sends a ping at a fixed rate: init builds a single-thread scheduled executor that calls this
 * object's run first after 2000 ms and then every connectTimeout ms, and run passes the stored
 * ping bytes to the PingControl callback. The control, the ping data and the period must be set
 * before init, since the period is read only when scheduling. destroyHeartBeat stops the executor
 * and clears the field, which lets a later init schedule again.
 */
package com.baidu.algota.net;

import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LongSpeechHeartBeat extends Thread
{
    private static final String TAG = "LongSpeechHeartBeat";
    private ScheduledExecutorService heartThreadService;
    private PingControl nativePingControl;
    private int connectTimeout = 1000; // 默认1s发送一次ping

    public void setNativePingControl(PingControl nativePingControl)
    {
        this.nativePingControl = nativePingControl;
    }

    public void setConnectTimeout(int timeout) {
        this.connectTimeout = timeout;
    }

    public int init()
    {
        if (heartThreadService == null){
            Log.i(TAG, "longSpeech init");
            heartThreadService = Executors.newSingleThreadScheduledExecutor();
            Log.i(TAG, "longSpeech start");
            // 延迟2s后按connectTimeout间隔发送ping
            heartThreadService.scheduleAtFixedRate(this, 2000, connectTimeout, TimeUnit.MILLISECONDS);
        }
        return 0;
    }

    public synchronized int destroyHeartBeat()
    {
        if (heartThreadService != null && !heartThreadService.isShutdown()){
            Log.i(TAG, "shutdownlongSpeech");
            heartThreadService.shutdownNow();
            heartThreadService = null;
        }
        return 0;
    }

    private byte[] pingData;
    public void setPing(byte[] thisPingData){
        pingData = thisPingData;
    }

    public void run() {
        // The executor calls run directly, so this renames the executor's worker thread, not this
        // Thread object.
        Thread.currentThread().setName("sdk_long_heart");
        Log.i(TAG, "longSpeechrun");
        nativePingControl.ping(pingData);

    }


    public static interface PingControl
    {
        public void ping(byte[] data);

        public void pong();
    }
}
