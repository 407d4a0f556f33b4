/*
 * Stand-in for the native library BaiduSpeechAlgOTA, which can't be had.
 * stubs/native/BaiduSpeechAlgOTA.c binds each OtaServiceJNI native that the SDK calls to the
 * static method of the same name here. It keeps what the setters give and runs one OTA round in
 * nativeStart: it posts the device's head through OtaHttpConnection.startUploader, downloads each
 * file of an "update" answer with startDownloader fragment by fragment into the SDK folder, keeps
 * a record of that update beside the files and notifies OtaServiceManager.
 */
package standin;

import android.util.Log;

import com.baidu.algota.OtaServiceManager;
import com.baidu.algota.net.OtaHttpConnection;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AlgOtaNative {

    /** Bytes asked for by one Range download. */
    public static final int FRAGMENT_SIZE = 32 * 1024;
    /** The last complete update, kept in the SDK folder beside its files. */
    public static final String RECORD = "ota_update.json";

    private static final String TAG = "AlgOtaNative";
    private static final int LOG_ERROR = 1;
    private static final int LOG_INFO = 3;

    private static int pid;
    private static String module = "";
    private static String url = "";
    private static String cuid = "";
    private static String platform = "";
    private static String path = "";
    private static String external = "{}";
    private static int errorCode = 0;
    private static boolean collectionTrigger = false;
    private static int logLevel = LOG_ERROR;
    private static boolean networkReady = false;
    private static final Map<String, String> algorithms = new LinkedHashMap<>();
    private static volatile OtaHttpConnection current;
    private static volatile boolean cancelled = false;

    private AlgOtaNative() {
    }

    public static void nativeInitNetwork() {
        networkReady = true;
    }

    public static void nativeSetPid(int value) {
        pid = value;
    }

    public static void nativeSetModule(String value) {
        module = value;
    }

    public static void nativeSetUrl(String value) {
        url = value;
    }

    public static void nativeSetCuid(String value) {
        cuid = value;
    }

    public static void nativeSetPlat(String value) {
        platform = value;
    }

    public static void nativeSetErrorCode(int value) {
        errorCode = value;
    }

    public static void setCollectionTrigger(boolean value) {
        collectionTrigger = value;
    }

    public static void setExternal(String value) {
        external = value;
    }

    /**
     * 0 logs nothing, 1 errors, 3 and more each step of a round too.
     */
    public static void setLogLevel(int level) {
        logLevel = level;
    }

    /**
     * 0 for a writable directory, -1 otherwise.
     */
    public static int nativeSetPath(String value) {
        File dir = new File(value);
        if (!dir.isDirectory() || !dir.canWrite()) {
            log(LOG_ERROR, "not a writable directory: " + value);
            return -1;
        }
        path = value;
        return 0;
    }

    /**
     * Keeps the version the app has of an algorithm; an empty name is refused with -1.
     */
    public static synchronized int setAlgType(String alg, String version) {
        if (alg == null || alg.isEmpty()) {
            log(LOG_ERROR, "empty algorithm name");
            return -1;
        }
        algorithms.put(alg, version);
        return 0;
    }

    /**
     * One round; 0 when it ended well, non-zero when the post or a download failed or was
     * cancelled, and then nothing is notified.
     */
    public static int nativeStart() {
        if (!networkReady || url.isEmpty() || path.isEmpty()) {
            log(LOG_ERROR, "not configured");
            return -1;
        }
        cancelled = false;
        OtaHttpConnection connection = OtaHttpConnection.newOtaHttpConnection();
        current = connection;
        try {
            log(LOG_INFO, "post to " + url);
            byte[] answer = connection.startUploader(url, head().toString().getBytes(StandardCharsets.UTF_8));
            if (answer == null || cancelled) {
                log(LOG_ERROR, "post failed");
                return -2;
            }
            if (answer.length == 0) {
                log(LOG_INFO, "no update");
                return 0;
            }
            JSONObject reply = new JSONObject(new String(answer, StandardCharsets.UTF_8));
            String type = reply.optString("info_type");
            if ("revert".equals(type)) {
                log(LOG_INFO, "revert");
                OtaServiceManager.notificationReceived(reply.toString());
            } else if ("update".equals(type)) {
                JSONObject notification = update(connection, reply.getJSONArray("files"));
                if (notification == null) {
                    return -3;
                }
                OtaServiceManager.notificationReceived(notification.toString());
            }
            return 0;
        } catch (JSONException | IOException e) {
            log(LOG_ERROR, "round failed: " + e);
            return -4;
        } finally {
            current = null;
        }
    }

    public static int nativeCancelDownloader() {
        cancelled = true;
        OtaHttpConnection connection = current;
        if (connection != null) {
            connection.cancel();
        }
        return 0;
    }

    /**
     * Whether every file of the last update is on disk with its size.
     */
    public static boolean nativeGetModelPoolStatus() {
        JSONObject record = record();
        if (record == null) {
            return false;
        }
        JSONArray files = record.optJSONArray("files");
        for (int i = 0; files != null && i < files.length(); i++) {
            JSONObject file = files.optJSONObject(i);
            if (new File(path, file.optString("name")).length() != file.optLong("size")) {
                return false;
            }
        }
        return true;
    }

    /**
     * The folder of the last update, or "" when there is none.
     */
    public static String nativeGetModelPoolPath() {
        JSONObject record = record();
        return record == null ? "" : record.optString("path");
    }

    /**
     * Notifies the app again of an update that is complete on disk.
     */
    public static void nativeCheckLocalOtaStatus() {
        if (nativeGetModelPoolStatus()) {
            OtaServiceManager.notificationReceived(record().toString());
        }
    }

    private static synchronized JSONObject head() throws JSONException {
        JSONObject device = new JSONObject();
        device.put("pid", pid);
        device.put("device_id", cuid);
        device.put("platform", platform);
        device.put("module", module);
        device.put("error_code", errorCode);
        device.put("collection_trigger", collectionTrigger);
        JSONArray algs = new JSONArray();
        for (Map.Entry<String, String> alg : algorithms.entrySet()) {
            JSONObject item = new JSONObject();
            item.put("name", alg.getKey());
            item.put("version", alg.getValue());
            item.put("dat_version", OtaServiceManager.getDatFileVersion(alg.getKey(), alg.getValue()));
            algs.put(item);
        }
        JSONObject head = new JSONObject();
        head.put("device_info", device);
        head.put("algorithms", algs);
        head.put("extension", new JSONObject(external));
        return head;
    }

    /**
     * Downloads each listed file, then records the update and takes its versions as the ones on
     * the device; null when a file did not arrive whole.
     */
    private static JSONObject update(OtaHttpConnection connection, JSONArray files)
            throws JSONException, IOException {
        JSONArray got = new JSONArray();
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            String name = new File(file.getString("name")).getName();
            long size = file.getLong("size");
            File dest = new File(path, name);
            Files.deleteIfExists(dest.toPath());
            dest.createNewFile();
            int fragments = (int) ((size + FRAGMENT_SIZE - 1) / FRAGMENT_SIZE);
            for (int index = 0; index < fragments; index++) {
                int code = connection.startDownloader(file.getString("url"), dest.getPath(), index, FRAGMENT_SIZE);
                if (cancelled || code != 206) {
                    log(LOG_ERROR, "download of " + name + " stopped at fragment " + index + ": " + code);
                    return null;
                }
            }
            if (dest.length() != size) {
                log(LOG_ERROR, name + " has " + dest.length() + " bytes, not " + size);
                return null;
            }
            log(LOG_INFO, "got " + name + " in " + fragments + " fragments");
            got.put(new JSONObject().put("alg", file.optString("alg")).put("version", file.optString("version"))
                    .put("name", name).put("size", size));
        }
        JSONObject notification = new JSONObject();
        notification.put("info_type", "update");
        notification.put("path", path);
        notification.put("files", got);
        Files.write(new File(path, RECORD).toPath(), notification.toString().getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < got.length(); i++) {
            JSONObject file = got.getJSONObject(i);
            if (!file.optString("alg").isEmpty()) {
                setAlgType(file.getString("alg"), file.getString("version"));
            }
        }
        return notification;
    }

    private static JSONObject record() {
        try {
            File record = new File(path, RECORD);
            return !path.isEmpty() && record.isFile() ? new JSONObject(new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8)) : null;
        } catch (JSONException | IOException e) {
            return null;
        }
    }

    private static void log(int level, String message) {
        if (level <= logLevel) {
            Log.println(level == LOG_ERROR ? Log.ERROR : Log.INFO, TAG, message);
        }
    }
}
