/*
 * Runs the app's side of the SDK end to end. It serves a random 100000-byte wak.dat as version 2.0
 * from an OtaServer over the served folder. It then inits with algorithm wak at 1.0, starts one
 * round and blocks until the listener queues ota.ready. The test prints the model pool status,
 * path and downloaded size, then stops OTA and the server. Apart from the missing-event check it
 * asserts nothing and only prints.
 */
package com.baidu.algota;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.OtaServer;

/**
 * The README's example: what an app does with the SDK, under Robolectric, against the OTA
 * server's stand-in. Run it with: mvn -B test -Dtest=OtaExample
 */
@RunWith(RobolectricTestRunner.class)
public class OtaExample {

    @Test
    public void run() throws Exception {
        // The server side: one model file of "wak" version 2.0.
        File work = Files.createTempDirectory("ota-example").toFile();
        // The served folder is laid out as name/version/file, which the server exposes as paths
        // such as /files/wak/2.0/wak.dat.
        File modelDir = new File(work, "served/wak/2.0");
        modelDir.mkdirs();
        byte[] model = new byte[100000];
        new Random().nextBytes(model);
        Files.write(new File(modelDir, "wak.dat").toPath(), model);
        OtaServer server = new OtaServer(new File(work, "served"));
        System.out.println("server stand-in serves wak.dat (" + model.length + " bytes) at " + server.url());

        // The app's side.
        Context context = RuntimeEnvironment.getApplication();
        BlockingQueue<String> ready = new LinkedBlockingQueue<>();
        // Every event is printed, but only ota.ready params are queued, so the wait below ends on
        // success alone.
        IOTAEventListener listener = (name, params) -> {
            System.out.println("event " + name + ": " + params);
            if (CommonParam.CALLBACK_EVENT_NEW_VERSION_READY.equals(name)) {
                ready.add(params);
            }
        };
        // The engine answers "1" as the dat version for every algorithm and lid.
        IOTAEventEngine engine = (algName, lid) -> "1";
        JSONObject params = new JSONObject()
                .put(CommonParam.OTA_ROOT, new File(work, "ota").getPath())
                .put(CommonParam.OTA_MODULE, "speech")
                .put(CommonParam.PID, 1234)
                .put(CommonParam.OTA_URL, server.url())
                .put(CommonParam.OTA_ALGORITHMS, new JSONArray().put(new JSONObject().put("name", "wak").put("version", "1.0")));

        OtaServiceManager ota = OtaServiceManager.getInstance();
        System.out.println("initOtaSdk: " + ota.initOtaSdk(context, params, listener, engine));
        ota.startRequest();
        // poll gives null after 30 seconds with no ready event, which is turned into a failure.
        if (ready.poll(30, TimeUnit.SECONDS) == null) {
            throw new AssertionError("no ota.ready event");
        }
        System.out.println("model pool status: " + ota.getModelPoolStatus());
        System.out.println("model pool path: " + ota.getModelPoolPath());
        // After a complete download this size equals model.length, 100000.
        System.out.println("downloaded wak.dat: " + new File(ota.getModelPoolPath(), "wak.dat").length() + " bytes");
        System.out.println("stopOta: " + ota.stopOta());
        server.stop();
    }
}
