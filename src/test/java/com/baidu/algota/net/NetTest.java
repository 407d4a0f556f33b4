/*
 * Tests the network layer around OTA. It checks the SDK building its own turbonet engine or taking
 * the app's engine, and the fallback when the engine is gone. It also covers the engine helpers
 * for DNS, URL rewriting and params, hostname verification in OtaHttpConnection, error values from
 * failed connections, NetError mapping, LongSpeechHeartBeat timing, and Utility's network type and
 * IP checks. The TurbonetEngine singleton is shut down before and after each test, so no engine
 * carries over between tests.
 */
package com.baidu.algota.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.baidu.algota.CommonParam;
import com.baidu.algota.OtaServiceManager;
import com.baidu.algota.OtaTestSupport;
import com.baidu.algota.utils.internal.Utility;
import com.baidu.turbonet.net.NetworkQualityListener;
import com.baidu.turbonet.net.UrlRequestException;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * JOBS.md 9 and 11 to 13, and the network rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class NetTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final OtaServiceManager manager = OtaServiceManager.getInstance();
    private final Context context = RuntimeEnvironment.getApplication();
    private OtaTestSupport app;

    @Before
    public void setUp() throws Exception {
        app = new OtaTestSupport(tmp.getRoot());
        // Starting with no engine lets each test decide whether the SDK builds one or is handed
        // one.
        TurbonetEngine.getInstance().shutdownEngine();
    }

    @After
    public void tearDown() {
        manager.stopOta();
        app.server.stop();
        TurbonetEngine.getInstance().shutdownEngine();
    }

    @Test
    public void sdkBuildsItsOwnEngineAndFallsBackWithoutIt() throws Exception {
        // useTurbonet true with EXTERNAL_TURBONET 0 makes init build the SDK's own engine.
        manager.setUseTurbonet(true);
        assertTrue(manager.initOtaSdk(context, app.params().put(CommonParam.EXTERNAL_TURBONET, 0), app.listener, app.engine));
        assertTrue(TurbonetEngine.getInstance().getTurbonetEngine() instanceof com.baidu.turbonet.net.TurbonetEngine);
        // requestUrl holds the host of the OTA URL, here the server's 127.0.0.1.
        assertEquals("127.0.0.1", CommonParam.requestUrl);

        manager.startRequest();
        assertEquals("ota.ready", app.awaitEvent()[0]);
        assertArrayEquals(app.model, Files.readAllBytes(app.downloaded().toPath()));
        // The engine's own figures reach SampleNetworkQualityListener: one post and four fragments.
        ShadowLog.clear();
        // The quality stats are logged under "QualityListener"; five requests are one update post
        // plus the four fragments of the 99304-byte model.
        TurbonetEngine.getInstance().onNetworkQualityStats();
        OtaTestSupport.waitFor(() -> !ShadowLog.getLogsForTag("QualityListener").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("QualityListener").get(0).msg.contains("\"requests\":5,\"failures\":0"));

        // After shutdown the engine is null, yet the next round still reaches the server and adds
        // a second head through the plain connection path.
        TurbonetEngine.getInstance().shutdownEngine();
        assertNull(TurbonetEngine.getInstance().getTurbonetEngine());
        manager.startRequest();
        OtaTestSupport.waitFor(() -> app.server.heads().size() == 2);
        assertEquals(2, app.server.heads().size());
    }

    @Test
    public void appsEngineCarriesTheRoundWithExternalOne() throws Exception {
        com.baidu.turbonet.net.TurbonetEngine appEngine = new com.baidu.turbonet.net.TurbonetEngine.Builder(context)
                .enableNetworkQualityEstimator(true, "").build();
        // With EXTERNAL_TURBONET 1, init keeps the engine the app set beforehand, the very same
        // object.
        manager.setTurbonetEngine(appEngine);
        assertTrue(manager.initOtaSdk(context, app.params().put(CommonParam.EXTERNAL_TURBONET, 1), app.listener, app.engine));
        assertSame(appEngine, TurbonetEngine.getInstance().getTurbonetEngine());

        manager.startRequest();
        assertEquals("ota.ready", app.awaitEvent()[0]);
        List<String> stats = new CopyOnWriteArrayList<>();
        // Runnable::run as the executor runs the callback on this thread, which the immediate
        // stats.get(0) relies on.
        appEngine.getNetworkQualityStats(new NetworkQualityListener(Runnable::run) {
            @Override
            public void onNetworkQualityStats(String figures) {
                stats.add(figures);
            }
        });
        assertTrue(stats.get(0).contains("\"requests\":5"));
    }

    @Test
    public void engineHelpersResolveRewriteAndKeepTheirParams() throws Exception {
        // With no engine, the DNS lookup gives "".
        assertEquals("", TurbonetEngine.getInstance().getDnsResult("localhost"));
        manager.setTurbonetEngine(new com.baidu.turbonet.net.TurbonetEngine.Builder(context).build());
        assertEquals(java.net.InetAddress.getByName("localhost").getHostAddress(),
                TurbonetEngine.getInstance().getDnsResult("localhost"));

        // With the flag true, the host is rewritten and "_qc" is appended to the path; with false
        // the URL is returned unchanged.
        assertEquals("https://quic.example/ota/update_qc",
                TurbonetEngine.getInstance().getTurbonetUrl("https://ota.example/ota/update", true).toString());
        assertEquals("https://ota.example/ota", TurbonetEngine.getInstance().getTurbonetUrl("https://ota.example/ota", false).toString());

        HashMap<String, Object> params = new HashMap<>();
        params.put("enableQuic", false);
        params.put("accountId", "acc");
        // The given keys overwrite the defaults while other defaults stay, so enablePreconn is
        // still true next to the new enableQuic and accountId.
        TurbonetEngine.getInstance().setTurbonetParams(params);
        HashMap kept = TurbonetEngine.getTurbonetParams();
        assertEquals(false, kept.get("enableQuic"));
        assertEquals(true, kept.get("enablePreconn"));
        assertEquals("acc", kept.get("accountId"));
    }

    @Test
    public void doVerifyTakesThePlatformsVerdictOrAnIpThatMapsToTheRequestHost() throws Exception {
        assertTrue(manager.initOtaSdk(context, app.params(), app.listener, app.engine));
        manager.startRequest();
        OtaTestSupport.waitFor(() -> !app.server.heads().isEmpty());
        HostnameVerifier platform = HttpsURLConnection.getDefaultHostnameVerifier();
        // The default verifier is replaced by one that accepts only "ota.example", so each result
        // below shows what DO_VERIFY makes of that verdict.
        HttpsURLConnection.setDefaultHostnameVerifier((host, s) -> "ota.example".equals(host));
        // Every method on this session returns null; the checks here need no session data.
        SSLSession session = (SSLSession) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {SSLSession.class}, (proxy, method, args) -> null);
        try {
            // With requestUrl empty, an IP literal is refused.
            CommonParam.requestUrl = "";
            assertFalse(OtaHttpConnection.DO_VERIFY.verify("127.0.0.1", session));
            CommonParam.requestUrl = "ota.example";
            assertTrue(OtaHttpConnection.DO_VERIFY.verify("ota.example", session));
            assertTrue(OtaHttpConnection.DO_VERIFY.verify("127.0.0.1", session));
            assertFalse(OtaHttpConnection.DO_VERIFY.verify("127.0.0.2", session));
            assertFalse(OtaHttpConnection.DO_VERIFY.verify("other.example", session));
        } finally {
            // The default verifier and requestUrl are process-wide statics and are restored for
            // later tests.
            HttpsURLConnection.setDefaultHostnameVerifier(platform);
            CommonParam.requestUrl = "";
        }
    }

    @Test
    public void connectionFailuresGiveTheirErrorValues() throws Exception {
        assertTrue(manager.initOtaSdk(context, app.params(), app.listener, app.engine));
        OtaHttpConnection connection = OtaHttpConnection.newOtaHttpConnection();
        String target = tmp.newFile("part").getPath();

        // An empty URL gives -1.
        assertEquals(-1, connection.startDownloader("", target, 0, 1024));
        // A 404 fails before the status is read.
        assertEquals(-2, connection.startDownloader(app.server.base() + "/files/none.dat", target, 0, 1024));
        // A failed upload returns null rather than a status value.
        assertNull(connection.startUploader(app.server.base() + "/missing", "{\"device_info\":{}}".getBytes()));
    }

    @Test
    public void netErrorsMapToAsrErrorsAndTurbonetCodes() {
        // A failed name lookup maps to 5004 and a timeout maps to 2100.
        assertEquals(5004, NetError.netErrorToAsrError(NetError.ERR_NAME_NOT_RESOLVED));
        assertEquals(2100, NetError.netErrorToAsrError(NetError.ERR_TIMED_OUT));
        assertEquals(NetError.ERR_CONNECTION_TIMED_OUT, NetError.getInternalErrorCode(
                new UrlRequestException("timed out", NetError.ERR_CONNECTION_TIMED_OUT, null)));
        // An exception that is not a UrlRequestException has no internal code and gives 0.
        assertEquals(0, NetError.getInternalErrorCode(new IOException("plain")));
    }

    @Test
    public void heartBeatPingsEveryConnectTimeoutAfterTwoSecondsUntilDestroyed() throws Exception {
        List<Long> pings = new CopyOnWriteArrayList<>();
        byte[] data = {9};
        LongSpeechHeartBeat heartBeat = new LongSpeechHeartBeat();
        heartBeat.setNativePingControl(new LongSpeechHeartBeat.PingControl() {
            public void ping(byte[] sent) {
                assertSame(data, sent);
                pings.add(System.currentTimeMillis());
            }

            public void pong() {
            }
        });
        heartBeat.setPing(data);
        // With a 100 ms connect timeout as the interval, pings are expected at about 2000, 2100
        // and 2200 ms after init.
        heartBeat.setConnectTimeout(100);
        long start = System.currentTimeMillis();
        assertEquals(0, heartBeat.init());
        OtaTestSupport.waitFor(() -> pings.size() >= 3);
        // 1990 rather than 2000 leaves room for timer and clock slack.
        assertTrue(pings.get(0) - start >= 1990);
        // Three pings within 3.5 seconds show that the interval after the first ping is the
        // connect timeout, not another two seconds.
        assertTrue(pings.get(2) - start < 3500);

        // No new ping in 400 ms, four intervals, shows destroyHeartBeat stopped the schedule.
        assertEquals(0, heartBeat.destroyHeartBeat());
        int count = pings.size();
        Thread.sleep(400);
        assertEquals(count, pings.size());
    }

    @Test
    public void networkStateAndIpLiterals() {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        // This active network is Wi-Fi with subtype 0, the subtype being ignored for Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("wifi", Utility.getWifiOr2gOr3G(context));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        assertEquals("4g", Utility.getWifiOr2gOr3G(context));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, true, NetworkInfo.State.CONNECTED));
        assertEquals("3g", Utility.getWifiOr2gOr3G(context));
        // No active network at all gives "none".
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("none", Utility.getWifiOr2gOr3G(context));

        assertTrue(Utility.isIp("127.0.0.1"));
        assertTrue(Utility.isIp("::1"));
        // 256 falls outside every octet alternative, so it is not an IPv4 literal.
        assertFalse(Utility.isIp("256.1.1.1"));
        assertFalse(Utility.isIp("ota.example"));
    }
}
