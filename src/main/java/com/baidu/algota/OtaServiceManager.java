/*
 * Drives a native OTA service from Android. initOtaSdk loads the native library, starts its
 * network layer and stores the listener. config then builds a per-pid storage directory from the
 * JSON parameters and pushes pid, module, URL, cuid, platform, log level and algorithm versions
 * into native code; the static hasInit flag becomes true only when this succeeds, and many request
 * and setter methods return early without it. startRequest runs nativeStart on one background
 * thread and posts a main-looper message that reruns it every mTimer milliseconds until stopOta
 * clears the handler. Native notifications return through the static notificationReceived, which
 * turns update and revert JSON into listener events.
 */
package com.baidu.algota;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.baidu.algota.net.TurbonetEngine;
import com.baidu.algota.utils.internal.Config;
import com.baidu.algota.utils.internal.Policy;
import com.baidu.algota.utils.internal.Util;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * otasdk统一管理器
 */
public class OtaServiceManager implements IOTAEventManager {

    private static final String TAG = OtaServiceManager.class.getSimpleName();

    /**
     * Lazily creates the shared instance on first call and returns that same instance afterwards;
     * the backing field is public and can also be assigned directly.
     */
    public static OtaServiceManager getInstance() {
        if (otaServiceManager == null) {
            otaServiceManager = new OtaServiceManager();
        }
        return otaServiceManager;
    }

    public static OtaServiceManager otaServiceManager;
    /**
     * Default used whenever params has no ota_url, both for the native URL in config and for the
     * request host in innerTurbonetConfig.
     */
    private static final String OTAURL =
        "https://ota-update.example/ota/update";

    /**
     * Message code for the repeating OTA timer; stopOta removes it together with all other pending
     * messages.
     */
    private static final int STARTOTA = 100001;
    public String sdkVersion = CommonParam.SDK_VERSION_NAME;
    public String appVersion;
    private String mCuid;
    /**
     * Pass-through fields sent to native code: config stores app_version and, if non-empty,
     * location, and setExternal adds or overwrites keys before resending the whole object.
     */
    public JSONObject externalObj = new JSONObject();

    /**
     * After a successful config this holds root/module/pid/, e.g. ota_root "/data/ota", module
     * "asr" and pid 123 give "/data/ota/asr/123/"; it stays null before config.
     */
    private String mFilePath;
    public Context mContext;
    /**
     * Filled only by setModuleInfo, where later entries overwrite earlier ones with the same key.
     */
    public HashMap mModuleMap = new HashMap();//key：算法名，value：算法版本

    private static final String LOCALCURRENTTIMEMILLIS = "localCurrentTimeMillts";
    /**
     * Static and single-valued, so registering a listener replaces the previous one for every
     * caller of notificationReceived.
     */
    public static IOTAEventListener mEventLister;
    /**
     * Set by initOtaSdk; the static getDatFileVersion delegates to it.
     */
    private static IOTAEventEngine eventEngine;
    /**
     * Becomes true only at the end of a successful initOtaSdk and is not reset anywhere in this
     * class.
     */
    private static boolean hasInit = false;

    /**
     * ota请求间隔，单位毫秒
     */
    private static int mTimer = 3 * 60 * 1000;//OTA默认3分钟

    /**
     * One worker thread, so nativeStart runs are serialized; a timer tick that fires during a long
     * run waits in the queue.
     */
    private ExecutorService mThreadExecutor = Executors.newSingleThreadExecutor();

    /**
     * Runs on the main looper. Each STARTOTA message queues one native start and posts the next
     * message, reading mTimer at that moment, so a changed interval applies from the next tick.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case STARTOTA :
                    Log.i(TAG, "ota------timer----------------------------startOtaRequest");
                    mThreadExecutor.execute(startTask);
                    handler.sendEmptyMessageDelayed(STARTOTA, mTimer);
                    break;
            }
        }
    };

    /**
     * Renames the executing thread to "sdk_ota" on every run, then calls nativeStart without
     * checking its result.
     */
    Runnable startTask = new Runnable() {
        @Override
        public void run() {
            Thread.currentThread().setName("sdk_ota");
            OtaServiceJNI.nativeStart();
        }
    };

    /**
     * params must be non-null because it is logged first. Returns false and leaves hasInit false
     * when config fails; turbonet setup runs only after config has set mCuid.
     */
    public boolean initOtaSdk(Context context, JSONObject params, IOTAEventListener eventLister, IOTAEventEngine engine) {
        Log.i(TAG, "params=" + params.toString());
        mContext = context;
        eventEngine = engine;
        // A failure to load the library or start the network is logged here, and init carries on
        // to config.
        try {
            loadLibrary();
        } catch (Throwable e) {
            Log.e(TAG, "error=" + e.getMessage());
            e.printStackTrace();
        }
        // The listener is stored before config, so it remains registered even if init returns
        // false.
        registerListener(eventLister);
        boolean ret = config(params);
        if (!ret) {
            Log.i(TAG, "config alg failed");
            return ret;
        }
        innerTurbonetConfig(params);
        hasInit = true;
        return true;
    }

    /**
     * Turns any loader failure into an IOException, so the native network is started only once the
     * library has loaded.
     */
    private void loadLibrary() throws Exception {
        try {
            loadLibraries();
        } catch (Throwable e) {
            throw new IOException("init ota failed");
        }
        initNetwork();
    }

    public void innerTurbonetConfig(JSONObject params) {
        // external_turbonet defaults to 1, so unless params sets another value the method returns
        // early, and requestUrl and the turbonet setup are left untouched.
        useExternalTurbonetEngine(params.optInt(CommonParam.EXTERNAL_TURBONET, 1));
        Log.d(TAG, "ota turbonet " + "USE_EXTERNAL_ENGINE: " + TurbonetEngine.useExternalEngine
                + ", isUseTurbonet: " + Config.isUseTurbonet());
        // 使用外部传入的 turbonet 引擎，不需要自身维护
        if (TurbonetEngine.useExternalEngine) {
            Log.d(TAG, "ota turbonet useExternalEngine is true return");
            return;
        }

        if (Config.isUseTurbonet()) {
            // The cuid is handed to the engine before init so the engine has it during
            // initialization.
            TurbonetEngine.getInstance().setCuid(mCuid);
            TurbonetEngine.getInstance().init(mContext);
        }

        try {
            // A malformed URL only prints the exception and leaves requestUrl at its previous
            // value.
            CommonParam.requestUrl = new URL(params.optString(CommonParam.OTA_URL, OTAURL)).getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // If the SDK engine could not be created, the flag is turned off, which makes later
        // requests use the plain HTTP path.
        if (Config.isUseTurbonet() && TurbonetEngine.getInstance().getTurbonetEngine() == null) {
            // turbonet 引擎加载失败，切换使用普通的 okHttp
            Log.d(TAG, "turbonet加载失败, 使用默认ok http");
            Config.setUseTurbonet(false);
        }
    }

    private void loadLibraries() throws IOException {
        try {
            // Thrown errors are rewrapped as IOException, which loadLibrary wraps once more.
            System.loadLibrary("BaiduSpeechAlgOTA");
        } catch (Throwable e) {
            e.printStackTrace();
            throw new IOException("Can not load BaiduSpeechSDKAlgOTA library");
        }
    }

    /**
     * 删除OTA升级的资源路径
     */
    public void nofifyDeleteOtaFiles(String otaRelativeFilePath) {
        // An empty path is ignored; a null path throws NullPointerException here.
        if (otaRelativeFilePath.isEmpty()) {
            return;
        }
        File file = new File(otaRelativeFilePath);
        deleteFilesInDirectory(file);
    }

    /**
     * 删除OTA升级的资源路径
     */
    public void deleteFilesInDirectory(File dir) {
        if (dir == null) {
            Log.i(TAG, "ota-------------------------------------------------------------delete directory is null");
            return;
        }
        Log.i(TAG, "ota-------------------------------------------------------------delete directory:" + dir.getAbsolutePath());
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (file.isDirectory()) {// 如果文件夹里面有文件夹，则递归删除
                        Log.i(TAG, "ota-------------------------------------------------------------delete file is directory:" + dir.getAbsolutePath());
                        deleteFilesInDirectory(file);
                    } else {
                        Log.i(TAG, "ota-------------------------------------------------------------delete file:" + file.getAbsolutePath());
                        boolean ret = file.delete();
                        Log.i(TAG, "ota-------------------------------------------------------------delete file:" + file.getAbsolutePath() + ":" + ret);
                    }
                }
            } else {
                Log.i(TAG, "ota-------------------------------------------------------------delete directory is null");
            }
        }
    }

    /**
     * OTA初始化配置
     */
    private boolean config(JSONObject params) {
        // Returns true only when the module and pid directories exist or were created,
        // nativeSetPath returns 0, pid parses as an int and every listed algorithm is accepted. A
        // JSONException also ends in false, and steps already sent to native code stay applied.
        Log.i(TAG, "ota config");

        try {
            // optString gives "" for a missing app_version, and that empty value is still stored,
            // whereas location is stored only when non-empty.
            appVersion = params.optString(CommonParam.APP_VERSION);
            externalObj.put(CommonParam.APP_VERSION, appVersion);
            String location = params.optString(CommonParam.LOCATION);
            if (!location.isEmpty()) {
                externalObj.put(CommonParam.LOCATION, location);
            }
            String dataPath = params.optString(CommonParam.OTA_ROOT);
            String otaModule = params.optString(CommonParam.OTA_MODULE);
            // A missing or non-numeric pid becomes "0" here; getInt below then throws, and init
            // returns false.
            String pid = String.valueOf(params.optInt(CommonParam.PID));
            // 判断Ota相关变量是否为空
            if (dataPath.isEmpty() || otaModule.isEmpty() || pid.isEmpty()) {
                // A missing ota_root or ota_module stops config here with false.
                Log.d(TAG, "ota--------------------------------------------necessary path invalid");
                return false;
            } else {
                Log.d(TAG, "ota--------------------------------------------ota root path:"
                    + dataPath);
                // Appends a slash unless the root already ends with one, so "/data/ota" and
                // "/data/ota/" both become "/data/ota/".
                if (dataPath.endsWith("/") || dataPath.length() <= 0) {
                    mFilePath = dataPath;
                } else {
                    mFilePath = dataPath + "/";
                }

                String filePath = mFilePath + otaModule;
                File moduleDir = new File(filePath);
                if (!moduleDir.exists()) { // 按照子目录check是否存在
                    // mkdirs also creates any missing parents; if it returns false, config fails
                    // before any native setting is made.
                    boolean ret = moduleDir.mkdirs();
                    if (!ret) {
                        Log.d(TAG, "make root directory failed: " + filePath);
                        return ret;
                    } else {
                        // All users may read and enter the new directory; only the owner may
                        // write. Parents created by mkdirs keep default permissions.
                        moduleDir.setReadable(true, false);
                        moduleDir.setWritable(true, true);
                        moduleDir.setExecutable(true, false);
                    }
                }
                // mFilePath is updated before the pid directory is checked, so it holds the full
                // path even if creating that directory fails.
                filePath += "/" + pid + "/";
                mFilePath = filePath;
                File pidDir = new File(filePath);
                if (!pidDir.exists()) { // 按照子目录check是否存在
                    boolean ret = pidDir.mkdirs();
                    if (!ret) {
                        Log.d(TAG, "create filePath: " + filePath + " failed");
                        return ret;
                    }
                    Log.d(TAG, "ota--------------------------create ota=" + ret + ", path=" + pidDir.getPath());
                    // Same permissions as the module directory: readable and enterable by
                    // everyone, writable only by the owner.
                    pidDir.setReadable(true, false);
                    pidDir.setWritable(true, true);
                    pidDir.setExecutable(true, false);
                }

                // Native code must accept the path with 0; any other value fails config before
                // pid, module and URL are set.
                int ret = setPath(filePath);
                if (ret != 0) {
                    Log.i(TAG, "setPath failed");
                    return false;
                }
                /**
                 * pid
                 */
                setPid(params.getInt(CommonParam.PID));
                /**
                 * 设置ota模块
                 */
                OtaServiceJNI.nativeSetModule(otaModule);

                /**
                 * 设置url地址
                 */
                String url = params.optString(CommonParam.OTA_URL, OTAURL);
                setUrl(url);
                // An absent or empty device_id falls back to an id from Policy.uid, which is also
                // the cuid passed to turbonet later.
                mCuid = params.optString(CommonParam.CUID, "");
                if (mCuid.isEmpty()) {
                    mCuid = Policy.uid(mContext);
                }
                setCuid(mCuid);
                /**
                 * 设置平台
                 */
                setPlat(Util.getOS());
                // 日志等级
                if (params.has(CommonParam.LOG_LEVEL)) {
                    // The native log level changes only when the key is present, so an absent key
                    // keeps the native default.
                    int logLevel = params.optInt(CommonParam.LOG_LEVEL);
                    OtaServiceJNI.setLogLevel(logLevel);
                }
                // 算法版本号设置
                JSONArray algorithms = params.optJSONArray(CommonParam.OTA_ALGORITHMS);
                // Algorithms are applied in array order, and the first non-zero result ends config
                // with false, leaving earlier entries already set.
                if (algorithms != null) {
                    for (int i = 0; i < algorithms.length(); i++) {
                        JSONObject alg = algorithms.optJSONObject(i);
                        String algorithm = alg.optString("name");
                        String version = alg.optString("version");
                        Log.i(TAG, "algorithm, name = " + algorithm + ", version = " + version);
                        int error = setAlgType(algorithm, version);
                        if (error != 0) {
                            return false;
                        }
                    }
                }
                // Reached only after every step above has succeeded.
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when a JSONException was caught.
        return false;
    }

    /**
     * 开始请求，循环请求
     */
    public void startRequest() {
        Log.d(TAG, "startRequest");
        if(!hasInit) {
            Log.d(TAG, "Not initialized");
            return;
        }
        // Runs one request at once; removing pending messages first keeps repeated calls from
        // stacking several timers.
        mThreadExecutor.execute(startTask);
        handler.removeMessages(STARTOTA);
        handler.sendEmptyMessageDelayed(STARTOTA, mTimer);
    }

    /**
     * 本地通知触发接口controller
     */
    public static void notificationReceived(String notificationInfo) {
        // Static, so native code can call it without the instance. An "update" type passes the
        // reparsed JSON to the listener, a "revert" type passes the original string, and any other
        // type, or text that is not valid JSON, raises no event.
        if(!hasInit) {
            Log.d(TAG, "Not initialized");
            return;
        }
        Log.i(TAG, "params = " + notificationInfo);
        if (mEventLister == null) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(notificationInfo);
            String type = jsonObject.optString("info_type");
            if ("update".equals(type)) {
                mEventLister.onEvent(CommonParam.CALLBACK_EVENT_NEW_VERSION_READY, jsonObject.toString());
            } else if ("revert".equals(type)) {
                mEventLister.onEvent(CommonParam.CALLBACK_EVENT_OTA_REVERT, notificationInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void send(String name, String params, byte[] data, int offset, int length) {
    }

    @Override
    public void registerListener(IOTAEventListener eventListener) {
        mEventLister = eventListener;
    }

    @Override
    public void unregisterListener(IOTAEventListener eventListener) {
        // Clears the listener whatever argument is passed.
        mEventLister = null;
    }


    /**
     * 初始化网络
     */
    private void initNetwork() {
        OtaServiceJNI.nativeInitNetwork();
    }

    /**
     * 单位:秒
     */
    public void setRequestTimer(int seconds) {
        Log.d(TAG, "setRequestTimer");
        if(!hasInit) {
            Log.d(TAG, "Not initialized");
            return;
        }
        if (seconds < 1) {
            Log.e(TAG, "Invalid interval: " + seconds + ", must >= 1");
            return;
        }
        // Converts seconds to milliseconds, e.g. 60 becomes 60000. A message already posted keeps
        // its old delay, and values above 2147483 overflow the int product. mTimer is static and
        // shared by all instances.
        mTimer = seconds * 1000;
    }

    /**
     * 设置pid
     */
    private void setPid(int pid) {
        OtaServiceJNI.nativeSetPid(pid);
    }

    /**
     * 设置ota url
     */
    private void setUrl(String url) {
        OtaServiceJNI.nativeSetUrl(url);
    }

    /**
     * 配置OTA平台标志
     */
    private void setPlat(String platform) {
        OtaServiceJNI.nativeSetPlat(platform);
    }

    /**
     * 配置OTA平台标志
     */
    private void setOtaPlatform(String platform) {
        if(!hasInit) {
            Log.d(TAG, "Not initialized");
            return;
        }
        OtaServiceJNI.nativeSetPlat(platform);
    }

    /**
     * 设置cuid
     */
    private void setCuid(String cuid) {
        OtaServiceJNI.nativeSetCuid(cuid);
    }

    /**
     * 设置OTA模块的根目录
     */
    private int setPath(String strPath) {
        // 0 means success, as config requires.
        return OtaServiceJNI.nativeSetPath(strPath);
    }

    /**
     * 停止ota升级
     */
    public int stopOta() {
        Log.d(TAG, "stopOta");
        if(!hasInit) {
            Log.d(TAG, "Not initialized");
            return -1;
        }
        // Removes the pending timer message so no further ticks are posted; a start already queued
        // on the executor still runs.
        handler.removeCallbacksAndMessages(null);
        return cancelDownloader();
    }

    /**
     * 设置算法平台
     */
    public int setAlgType(String name, String version) {
        Log.d(TAG, "setAlgType, name: " + name + ", version: " + version);
        // Has no hasInit check because config calls it before hasInit is set.
        return OtaServiceJNI.setAlgType(name, version);
    }

    /**
     * 自定义透传透传字段
     */
    public void setExternal(String key, String value) throws JSONException {
        Log.d(TAG, "setExternal, key: " + key + ", value: " + value);
        if (!hasInit) {
            Log.d(TAG, "Not initialized");
            return;
        }
        // put overwrites an existing key, and the whole object is then resent to native code.
        externalObj.put(key, value);
        OtaServiceJNI.setExternal(externalObj.toString());
    }

    public void setModuleInfo(Map<String, String> map) {
        Log.d(TAG, "setModuleInfo, map: " + map);
        if (!hasInit) {
            Log.d(TAG, "Not initialized");
            return;
        }
        // A null or empty map is ignored; otherwise entries are merged in and overwrite existing
        // keys.
        if (map != null && map.size() > 0) {
            mModuleMap.putAll(map);
        }
    }

    public void setErrorCode(int error) {
        Log.d(TAG, "setErrorCode: " + error);
        if (!hasInit) {
            Log.d(TAG, "Not initialized");
            return;
        }
        OtaServiceJNI.nativeSetErrorCode(error);
    }


    public boolean getModelPoolStatus() {
        if(!hasInit) {
            Log.d(TAG, "Not initialized");
            return false;
        }
        return OtaServiceJNI.nativeGetModelPoolStatus();
    }

    public String getModelPoolPath() {
        if(!hasInit) {
            Log.d(TAG, "Not initialized");
            return "";
        }
        return OtaServiceJNI.nativeGetModelPoolPath();
    }

    /**
     * 查询本地ota状态
     */
    public void checkLocalOTAStatus() {
        Log.d(TAG, "checkLocalOTAStatus");
        if(!hasInit) {
            Log.d(TAG, "Not initialized");
            return;
        }
        OtaServiceJNI.nativeCheckLocalOtaStatus();
    }

    public void setUseTurbonet(boolean useTurbonet) {
        // Has no hasInit check, so it can be called before initOtaSdk, where innerTurbonetConfig
        // reads this flag.
        Config.setUseTurbonet(useTurbonet);
    }

    public void setTurbonetEngine(Object turbonetEngine) {
        Log.d(TAG, "setTurbonetEngine");
        // A null engine is ignored and any engine set earlier is kept.
        if (turbonetEngine == null) {
            Log.d(TAG, "null engine");
            return;
        }
        TurbonetEngine.getInstance().setTurbonetEngine(turbonetEngine);
    }

    public void useExternalTurbonetEngine(int isUse) {
        Log.d(TAG, "useExternalTurbonetEngine, external = " + isUse);
        // Only exactly 1 selects the external engine; 0, 2 or any other value makes
        // innerTurbonetConfig use the SDK's own engine.
        TurbonetEngine.useExternalEngine = isUse == 1;
    }

    /**
     * 停止ota升级
     */
    public int cancelDownloader() {
        Log.d(TAG, "cancelDownloader");
        if(!hasInit) {
            Log.d(TAG, "Not initialized");
            return -1;
        }
        return OtaServiceJNI.nativeCancelDownloader();
    }

    public String getFilePath() {
        // Null until config reaches the pid directory step, then the directory path ending in "/".
        return mFilePath;
    }

    /**
     * 设置日志等级
     */
    public void setLogLevel(int level) {
        Log.d(TAG, "setLogLevel");
        if(!hasInit) {
            Log.d(TAG, "Not initialized");
            return;
        }
        OtaServiceJNI.setLogLevel(level);
    }

    public void setDebugMode(boolean isOn) {
    }

    /**
     * 获取dat文件版本号
     */
    public static String getDatFileVersion(String algName, String lid) {
        // Static and unguarded, so it throws NullPointerException before initOtaSdk has stored an
        // engine.
        return eventEngine.getDatFileVersion(algName, lid);
    }

    /**
     * 数据收集触发器设置接口
     */
    public void setCollectionTrigger(boolean isEnable) {
        Log.d(TAG, "setCollectionTrigger: " + isEnable);
        if(!hasInit) {
            Log.d(TAG, "Not initialized");
            return;
        }
        // Passed straight to native code once init has succeeded; before that the call is only
        // logged.
        OtaServiceJNI.setCollectionTrigger(isEnable);
    }
}
