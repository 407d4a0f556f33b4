/*
 * Stand-in for the vendor network library com.baidu.turbonet, which no registry serves.
 * The engine calls a listener on the listener's own executor.
 */
package com.baidu.turbonet.net;

import java.util.concurrent.Executor;

public abstract class NetworkQualityListener {

    private final Executor executor;

    public NetworkQualityListener(Executor executor) {
        if (executor == null) {
            throw new IllegalStateException("Executor must not be null");
        }
        this.executor = executor;
    }

    public Executor getExecutor() {
        return executor;
    }

    /**
     * Receives the engine's figures as a JSON object.
     */
    public abstract void onNetworkQualityStats(String stats);
}
