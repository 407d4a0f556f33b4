/*
 * Stand-in for the vendor network library com.baidu.turbonet, which no registry serves.
 * It does its requests through the JDK's own HttpURLConnection (see CronetHttpURLConnection),
 * honours the app's proxy, resolves hosts with a real lookup and counts its own requests for the
 * network quality figures. QUIC, the vendor's DNS and pre-connecting are not rebuilt: their
 * builder settings are accepted and change nothing.
 */
package com.baidu.turbonet.net;

import android.content.Context;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class TurbonetEngine {

    private final Proxy proxy;
    private final boolean qualityEstimatorEnabled;
    private final List<NetworkQualityListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean shutdown = false;
    private int requests = 0;
    private int failures = 0;
    private long totalTtfbMs = 0;

    private TurbonetEngine(Builder builder) {
        proxy = builder.proxy;
        qualityEstimatorEnabled = builder.qualityEstimatorEnabled;
    }

    public void startAltQuicInterceptor() {
    }

    public void addNetworkQualityListener(NetworkQualityListener listener) {
        listeners.add(listener);
    }

    /**
     * Hands the listener the engine's figures so far, on the listener's executor.
     */
    public void getNetworkQualityStats(NetworkQualityListener listener) {
        if (!qualityEstimatorEnabled) {
            return;
        }
        final String stats;
        synchronized (this) {
            long ttfb = requests - failures == 0 ? 0 : totalTtfbMs / (requests - failures);
            stats = "{\"requests\":" + requests + ",\"failures\":" + failures
                    + ",\"avg_ttfb_ms\":" + ttfb + "}";
        }
        listener.getExecutor().execute(() -> listener.onNetworkQualityStats(stats));
    }

    /**
     * Looks the host up, waiting at most timeoutMs; "" when the lookup fails or takes longer.
     */
    public String resolveHost(String host, boolean ipv6First, int timeoutMs) {
        try {
            return CompletableFuture.supplyAsync(() -> {
                try {
                    return InetAddress.getByName(host).getHostAddress();
                } catch (Exception e) {
                    return "";
                }
            }).get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            return "";
        }
    }

    public void shutdown() {
        shutdown = true;
    }

    public boolean isShutdown() {
        return shutdown;
    }

    public Proxy getProxy() {
        return proxy;
    }

    /**
     * Called by the engine's connections when a request ends.
     */
    public synchronized void onRequestFinished(boolean succeeded, long ttfbMs) {
        requests++;
        if (succeeded) {
            totalTtfbMs += ttfbMs;
        } else {
            failures++;
        }
    }

    public static class Builder {
        private Proxy proxy = Proxy.NO_PROXY;
        private boolean qualityEstimatorEnabled = false;

        public Builder(Context context) {
        }

        public Builder setAppName(String appName) {
            return this;
        }

        public Builder setAppVersion(String appVersion) {
            return this;
        }

        public Builder setAppCuid(String cuid) {
            return this;
        }

        public Builder enableBaiduDns(boolean enable) {
            return this;
        }

        public Builder enableQuic(boolean enable) {
            return this;
        }

        public Builder setForcedQuicHints(String hints) {
            return this;
        }

        public Builder enablePreconn(boolean enable) {
            return this;
        }

        public Builder addPreconnPrefixes(String prefixes) {
            return this;
        }

        public Builder enableNetworkQualityEstimator(boolean enable, String config) {
            qualityEstimatorEnabled = enable;
            return this;
        }

        public Builder setLibraryName(String libraryName) {
            return this;
        }

        public Builder enableBceHttpDns(String accountId, String secret, String tag) {
            return this;
        }

        public Builder setHttpDnsStartDelay(int delaySeconds) {
            return this;
        }

        public Builder setProxyForApp(Proxy.Type type, String host, int port) {
            proxy = new Proxy(type, new InetSocketAddress(host, port));
            return this;
        }

        public Builder applyBaiduConfiguration(String configuration) {
            return this;
        }

        public Builder addBdnsBackupHosts(String hosts) {
            return this;
        }

        public TurbonetEngine build() {
            return new TurbonetEngine(this);
        }
    }
}
