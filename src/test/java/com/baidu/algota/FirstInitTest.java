/*
 * Tries four inits that each spoil one setting: an empty ota_root, an empty module, no pid, and an
 * algorithm with no name. Every one must return false. While the SDK is still uninitialised,
 * stopOta and cancelDownloader must return -1, and a notification or startRequest must reach
 * neither the listener nor the server. A valid init with log level 3 must then run a round that
 * ends in ota.ready, with the native layer logging its post.
 */
package com.baidu.algota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * An init that fails leaves the SDK uninitialised, and then it does nothing; the first init that
 * succeeds hands its log level on all the same. This class runs in a JVM of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstInitTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void failedInitsDoNothingAndTheFirstInitHandsOnItsLogLevel() throws Exception {
        OtaServiceManager manager = OtaServiceManager.getInstance();
        Context context = RuntimeEnvironment.getApplication();
        OtaTestSupport app = new OtaTestSupport(tmp.getRoot());
        try {
            // Each attempt builds fresh params from app.params() and changes only one field, so
            // the refusal can come only from that field.
            assertFalse(manager.initOtaSdk(context, app.params().put(CommonParam.OTA_ROOT, ""), app.listener, app.engine));
            assertFalse(manager.initOtaSdk(context, app.params().put(CommonParam.OTA_MODULE, ""), app.listener, app.engine));
            JSONObject noPid = app.params();
            noPid.remove(CommonParam.PID);
            assertFalse(manager.initOtaSdk(context, noPid, app.listener, app.engine));
            // The native layer refuses an algorithm with no name.
            JSONArray algorithms = new JSONArray().put(new JSONObject().put("name", "").put("version", "1.0"));
            assertFalse(manager.initOtaSdk(context, app.params().put(CommonParam.OTA_ALGORITHMS, algorithms), app.listener, app.engine));

            assertEquals(-1, manager.stopOta());
            assertEquals(-1, manager.cancelDownloader());
            OtaServiceManager.notificationReceived("{\"info_type\":\"update\"}");
            manager.startRequest();
            // The pause gives any background round that was wrongly started time to reach the
            // server or the listener before the asserts check that none did.
            Thread.sleep(500);
            assertNull(app.events.poll());
            assertEquals(0, app.server.heads().size());

            // Log level 3 is what makes the native layer write its "post to" line, so the later
            // log check shows this init's level was applied.
            assertTrue(manager.initOtaSdk(context, app.params().put(CommonParam.LOG_LEVEL, 3), app.listener, app.engine));
            manager.startRequest();
            assertEquals("ota.ready", app.awaitEvent()[0]);
            assertTrue(ShadowLog.getLogsForTag("AlgOtaNative").stream().anyMatch(log -> log.msg.startsWith("post to")));
            manager.stopOta();
        } finally {
            // Stopping the server in finally keeps it from outliving a failed assertion.
            app.server.stop();
        }
    }
}
