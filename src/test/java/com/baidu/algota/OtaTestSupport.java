/*
 * Test fixture that builds an app environment under a given folder. It writes a seeded model file
 * for wak 2.0 and starts an OtaServer over it, and it exposes an ota_root, an event queue fed by
 * the listener, and an engine that builds dat versions from its arguments. Tests call params() for
 * a fresh valid config and change single fields. They use awaitEvent, fileRequests, downloaded and
 * waitFor to observe rounds that run on other threads.
 */
package com.baidu.algota;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.OtaServer;

/**
 * What the tests' app has: an OTA server stand-in serving one model file for "wak" 2.0 that
 * takes several fragments, an ota_root, a listener that queues its events and an engine.
 */
public class OtaTestSupport {

    public final File root;
    /**
     * 3*32*1024+1000 = 99304 bytes: three full 32 KiB fragments plus a 1000-byte tail, four
     * fragment requests in all.
     */
    public final byte[] model = new byte[3 * 32 * 1024 + 1000];
    public final OtaServer server;
    public final BlockingQueue<String[]> events = new LinkedBlockingQueue<>();
    /**
     * Each event is queued as a {name, params} pair, so tests can read both from one poll.
     */
    public final IOTAEventListener listener = (name, params) -> events.add(new String[] {name, params});
    /**
     * For example, alg "aec" and lid "1" give "dat-aec-1".
     */
    public final IOTAEventEngine engine = (alg, lid) -> "dat-" + alg + "-" + lid;

    public OtaTestSupport(File dir) throws IOException {
        root = new File(dir, "root");
        File served = new File(dir, "served/wak/2.0");
        served.mkdirs();
        // The fixed seed 7 gives the same model bytes on every run.
        new Random(7).nextBytes(model);
        Files.write(new File(served, "wak.dat").toPath(), model);
        server = new OtaServer(new File(dir, "served"));
    }

    /**
     * A new object on each call lets a test put or remove one field without touching another
     * test's config.
     */
    public JSONObject params() throws JSONException {
        return new JSONObject()
                .put(CommonParam.OTA_ROOT, root.getPath())
                .put(CommonParam.OTA_MODULE, "speech")
                .put(CommonParam.PID, 1234)
                .put(CommonParam.OTA_URL, server.url())
                .put(CommonParam.APP_VERSION, "2.3")
                .put(CommonParam.LOCATION, "beijing")
                .put(CommonParam.OTA_ALGORITHMS, new JSONArray().put(new JSONObject().put("name", "wak").put("version", "1.0")));
    }

    public String[] awaitEvent() throws InterruptedException {
        // Returns null if no event arrives within 20 seconds.
        return events.poll(20, TimeUnit.SECONDS);
    }

    public File downloaded() {
        // The downloaded model sits directly in getFilePath, under its served name.
        return new File(OtaServiceManager.getInstance().getFilePath(), "wak.dat");
    }

    public long fileRequests() {
        // Only fragment GETs contain "/files/", so the count leaves out the update posts.
        return server.requests().stream().filter(r -> r.contains("/files/")).count();
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 200 times at 50 ms, about 10 seconds. It returns silently on timeout, so
        // the caller's next assertion reports the failure.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }
}
