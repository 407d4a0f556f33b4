/*
 * Drives the shared OtaServiceManager singleton the way an app would. Each test builds fresh
 * OtaTestSupport state: a test server, an ota_root, and a listener that queues events. It then
 * checks what reaches the server's request heads, the disk and the listener. The manager outlives
 * each test, so tearDown stops OTA and any static or global value a test changes is reset in
 * finally. Rounds run on background threads, so tests wait on server heads or queued events rather
 * than on return values.
 */
package com.baidu.algota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.baidu.algota.utils.internal.Policy;
import com.baidu.algota.utils.internal.Utility;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.time.Duration;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * JOBS.md 1 to 8 and 10, as an app calls the SDK, on the native library's and the OTA server's
 * stand-ins; rounds go through HttpURLConnection, as no turbonet engine is there.
 */
@RunWith(RobolectricTestRunner.class)
public class OtaServiceManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * getInstance returns the same manager to every test, so state set by one test carries over
     * unless tearDown or a finally block undoes it.
     */
    private final OtaServiceManager manager = OtaServiceManager.getInstance();
    private final Context context = RuntimeEnvironment.getApplication();
    private OtaTestSupport app;

    @Before
    public void setUp() throws Exception {
        app = new OtaTestSupport(tmp.getRoot());
    }

    @After
    public void tearDown() {
        // stopOta ends any download or timer a test left running before the server goes away.
        manager.stopOta();
        app.server.stop();
    }

    /**
     * Starts one round and returns the head it posted: the count taken before startRequest marks
     * which entry in heads() is new.
     */
    private JSONObject roundHead() throws Exception {
        int before = app.server.heads().size();
        manager.startRequest();
        // waitFor gives up silently after about 10 seconds, and get(before) then throws if no head
        // arrived.
        OtaTestSupport.waitFor(() -> app.server.heads().size() > before);
        return app.server.heads().get(before);
    }

    @Test
    public void initMakesTheFolderAndHandsTheConfigToTheNativeLayer() throws Exception {
        assertTrue(manager.initOtaSdk(context, app.params(), app.listener, app.engine));

        // The model folder is ota_root/module/pid, here root/speech/1234 from the params.
        File folder = new File(app.root, "speech/1234");
        assertTrue(folder.isDirectory());
        // Other apps may read the models, but may not plant or replace them.
        assertFalse(Files.getPosixFilePermissions(folder.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
        assertFalse(Files.getPosixFilePermissions(folder.getParentFile().toPath()).contains(PosixFilePermission.OTHERS_WRITE));
        // getFilePath returns the folder with a trailing slash, so callers can append a file name
        // directly.
        assertEquals(folder.getPath() + "/", manager.getFilePath());
        JSONObject device = roundHead().getJSONObject("device_info");
        assertEquals(1234, device.getInt("pid"));
        assertEquals("speech", device.getString("module"));
        assertEquals("android", device.getString("platform"));
        // With no CUID in the params, the device_id sent is Policy's stored id, and asking again
        // returns the same value.
        String uid = Policy.uid(context);
        assertFalse(uid.isEmpty());
        assertEquals(uid, device.getString("device_id"));
        assertEquals(uid, Policy.uid(context));

        // A given device_id goes out instead of the policy's id.
        assertTrue(manager.initOtaSdk(context, app.params().put(CommonParam.CUID, "dev-1"), app.listener, app.engine));
        assertEquals("dev-1", roundHead().getJSONObject("device_info").getString("device_id"));
    }

    @Test
    public void roundDownloadsTheNewFileInFragmentsAndTellsTheListener() throws Exception {
        assertTrue(manager.initOtaSdk(context, app.params(), app.listener, app.engine));
        // The next-round check further down expects a round after one second of main-looper time,
        // so this pair of calls leaves such a timer in effect.
        manager.setRequestTimer(1);
        manager.setRequestTimer(0);
        manager.startRequest();

        String[] event = app.awaitEvent();
        assertEquals("ota.ready", event[0]);
        JSONObject ready = new JSONObject(event[1]);
        assertEquals("wak.dat", ready.getJSONArray("files").getJSONObject(0).getString("name"));
        assertArrayEquals(app.model, Files.readAllBytes(app.downloaded().toPath()));
        // The model is 3*32*1024+1000 = 99304 bytes, so 32768-byte fragments take three full
        // requests plus one for the last 1000 bytes, four in all.
        assertEquals(4, app.fileRequests());
        // The fourth range starts at 3*32768 = 98304 and ends at 4*32768-1 = 131071, past the
        // file's end; the server returns what is left.
        assertTrue(app.server.requests().contains(
                "GET /files/wak/2.0/wak.dat bytes=98304-131071"));

        JSONObject head = app.server.heads().get(0);
        assertEquals(CommonParam.SDK_VERSION_NAME, head.getString("sdk_version"));
        JSONObject device = head.getJSONObject("device_info");
        assertTrue(device.has("space_surplus"));
        assertEquals(android.os.Build.VERSION.RELEASE, device.getString("device_os_version"));
        assertEquals(android.os.Build.MODEL, device.getString("device_model"));
        assertEquals(Utility.getWifiOr2gOr3G(context), device.getString("network_state"));

        // The timer runs the next round, which now posts the new version and gets no update.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        OtaTestSupport.waitFor(() -> app.server.heads().size() == 2);
        // The second head reports 2.0, so the downloaded version is what the native layer now
        // claims, and the server sends no new event.
        assertEquals("2.0", app.server.heads().get(1).getJSONArray("algorithms").getJSONObject(0).getString("version"));
        assertNull(app.events.poll());
    }

    @Test
    public void errorCodeMakesTheServerRevertAndTheListenerHearsIt() throws Exception {
        assertTrue(manager.initOtaSdk(context, app.params(), app.listener, app.engine));
        // Error code 7 goes out in the next round; the server answers with a revert carrying that
        // code, and no file is fetched.
        manager.setErrorCode(7);
        try {
            manager.startRequest();
            String[] event = app.awaitEvent();
            assertEquals("ota.revert", event[0]);
            assertEquals(7, new JSONObject(event[1]).getInt("error_code"));
            assertEquals(0, app.fileRequests());
        } finally {
            // The error code is reset in finally, because the singleton would otherwise send 7 in
            // later tests.
            manager.setErrorCode(0);
        }
        // notificationReceived is static and passes a revert notice straight to the registered
        // listener, without any server round.
        OtaServiceManager.notificationReceived("{\"info_type\":\"revert\",\"alg\":\"wak\"}");
        assertEquals("ota.revert", app.awaitEvent()[0]);
        // With the listener gone, a notification is dropped.
        manager.unregisterListener(app.listener);
        // Nothing is asserted here; the call must simply complete with no listener to receive it.
        OtaServiceManager.notificationReceived("{\"info_type\":\"revert\",\"alg\":\"wak\"}");
    }

    @Test
    public void stopOtaCutsTheDownloadAndEndsTheTimer() throws Exception {
        assertTrue(manager.initOtaSdk(context, app.params(), app.listener, app.engine));
        manager.setRequestTimer(1);
        // A 400 ms delay on each server reply keeps the download in progress long enough for
        // stopOta to cut it.
        app.server.setDelay(400);
        manager.startRequest();
        OtaTestSupport.waitFor(() -> app.fileRequests() > 0);

        assertEquals(0, manager.stopOta());
        // Three seconds of looper time would fire a one-second timer several times, and the real
        // sleep gives background threads time to misbehave.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(1500);
        assertNull(app.events.poll());
        // Fewer than four fragment requests shows the download stopped before the 99304-byte file
        // was complete.
        assertTrue(app.fileRequests() < 4);
        // A single head means the timer started no further round after stopOta.
        assertEquals(1, app.server.heads().size());
        // A cut download leaves no model pool.
        assertFalse(manager.getModelPoolStatus());
    }

    @Test
    public void valuesTheAppPassesOnShowInTheHeadAndTheNativeLayer() throws Exception {
        ShadowLog.clear();
        // Log level 3 turns on the native "post to" log lines that are checked below.
        assertTrue(manager.initOtaSdk(context, app.params().put(CommonParam.LOG_LEVEL, 3), app.listener, app.engine));
        // The external value, module info and collection trigger are set after init but still
        // appear in the next round's head, so they are read when the round is built.
        manager.setExternal("channel", "beta");
        manager.setModuleInfo(Collections.singletonMap("aec", "3.1"));
        manager.setCollectionTrigger(true);

        JSONObject head = roundHead();
        JSONObject extension = head.getJSONObject("extension");
        // app_version and location come from the init params built in OtaTestSupport.params().
        assertEquals("2.3", extension.getString("app_version"));
        assertEquals("beijing", extension.getString("location"));
        assertEquals("beta", extension.getString("channel"));
        assertEquals("3.1", head.getJSONObject("module_info").getString("aec"));
        assertTrue(head.getJSONObject("device_info").getBoolean("collection_trigger"));
        // The native layer asks the app's engine for each algorithm's dat version (JOBS.md 8).
        assertEquals("dat-wak-1.0", head.getJSONArray("algorithms").getJSONObject(0).getString("dat_version"));
        // The static getDatFileVersion forwards to the app's engine, which returns "dat-" + alg +
        // "-" + lid.
        assertEquals("dat-aec-1", OtaServiceManager.getDatFileVersion("aec", "1"));

        // init's log_level reached the native layer; setLogLevel(0) silences the next round.
        assertEquals("ota.ready", app.awaitEvent()[0]);
        // The native log line is exactly "post to " followed by the server URL.
        assertTrue(nativeLogged("post to " + app.server.url()));
        manager.setLogLevel(0);
        ShadowLog.clear();
        // roundHead only waits for the head to arrive, so the sleep lets any log written after the
        // post land before the check that none was written.
        roundHead();
        Thread.sleep(300);
        assertFalse(nativeLogged("post to " + app.server.url()));
    }

    private static boolean nativeLogged(String message) {
        return ShadowLog.getLogsForTag("AlgOtaNative").stream().anyMatch(log -> log.msg.equals(message));
    }

    @Test
    public void modelPoolReportsWhatTheLastUpdateLeftOnDisk() throws Exception {
        assertTrue(manager.initOtaSdk(context, app.params(), app.listener, app.engine));
        // Before any download, status is false and the pool path is empty.
        assertFalse(manager.getModelPoolStatus());
        assertEquals("", manager.getModelPoolPath());

        manager.startRequest();
        assertEquals("ota.ready", app.awaitEvent()[0]);
        assertTrue(manager.getModelPoolStatus());
        // Once a round finishes, the pool path is the same folder as getFilePath.
        assertEquals(manager.getFilePath(), manager.getModelPoolPath());
        // checkLocalOTAStatus announces ota.ready again whenever the model file is still on disk.
        manager.checkLocalOTAStatus();
        assertEquals("ota.ready", app.awaitEvent()[0]);

        // Deleting the file by hand flips the status to false, and the local check then sends no
        // event.
        assertTrue(app.downloaded().delete());
        assertFalse(manager.getModelPoolStatus());
        manager.checkLocalOTAStatus();
        assertNull(app.events.poll());
    }

    @Test
    public void deleteRemovesTheFilesUnderAFolderAndSubFolders() throws Exception {
        File dir = tmp.newFolder("models");
        File sub = new File(dir, "sub");
        sub.mkdirs();
        File top = new File(dir, "a.dat");
        File nested = new File(sub, "b.dat");
        Files.write(top.toPath(), new byte[] {1});
        Files.write(nested.toPath(), new byte[] {2});

        // An empty path deletes nothing.
        manager.nofifyDeleteOtaFiles("");
        assertTrue(top.exists());
        // A real folder loses its files at every depth, including the one in sub.
        manager.nofifyDeleteOtaFiles(dir.getPath());
        assertFalse(top.exists());
        assertFalse(nested.exists());
    }

    @Test
    public void agentUrlSendsUploadsAndDownloadsThroughTheProxy() throws Exception {
        // The server stand-in takes requests in a proxy's absolute form, so it stands for the proxy.
        String otaUrl = app.server.url().replace("127.0.0.1", "localhost");
        // agentUrl is a static shared by every test, so it is reset to "" in finally.
        CommonParam.agentUrl = app.server.base();
        try {
            assertTrue(manager.initOtaSdk(context, app.params().put(CommonParam.OTA_URL, otaUrl), app.listener, app.engine));
            manager.startRequest();
            assertEquals("ota.ready", app.awaitEvent()[0]);
        } finally {
            CommonParam.agentUrl = "";
        }
        // The post's request line carries the full OTA URL, the absolute form a proxy receives.
        assertEquals("POST " + otaUrl, app.server.requests().get(0));
        // Fragment downloads also go through the proxy, as absolute GETs on the server base.
        assertTrue(app.server.requests().get(1).startsWith("GET " + app.server.base() + "/files/"));
    }
}
