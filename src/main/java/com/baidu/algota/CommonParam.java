package com.baidu.algota;

/**
 * 常量
 */
public class CommonParam {

    /**
     * 初始化版本号
     */
    public static final String SDK_VERSION_NAME = "1.0.5";

    /**
     * 初始化pid
     */
    public static final String PID = "pid";
    /**
     * 初始化cuid
     */
    public static final String CUID = "device_id";

    /**
     * 版本更新
     */
    public static final String CALLBACK_EVENT_NEW_VERSION_READY = "ota.ready";
    /**
     * Sent to the listener when a notification has info_type "revert"; "update" sends the ready
     * event above.
     */
    public static final String CALLBACK_EVENT_OTA_REVERT = "ota.revert";

    /**
     * 初始化：ota url
     */
    public static final String OTA_URL = "ota_url";

    /**
     * 初始化：ota 算法参数（算法名：算法模型版本号）
     */
    public static final String OTA_ALGORITHMS = "ota_algorithms";

    /**
     * 初始化：日志等级
     */
    public static final String LOG_LEVEL = "log_level";

    /**
     * 父文件夹目录
     */
    public static final String OTA_PATH = "ota_file_path";

    /**
     * 初始化：ota的子文件夹路径
     */
    public static final String OTA_DIRECTORY_PATH = "ota_dat_path.string";

    /**
     * 初始化：ota root
     */
    public static final String OTA_ROOT = "ota_root";
    /**
     * 初始化：Ota Module
     */
    public static final String OTA_MODULE = "ota_module";

    /**
     * sdk version
     */
    public static final String SDK_VERSION = "sdk_version";
    /**
     * moduleInfo:设置算法版本
     */
    public static final String MODULE_INFO = "module_info";
    /**
     * 初始化：appVersion
     */
    public static final String APP_VERSION = "app_version";

    /**
     * 初始化：location
     */
    public static final String LOCATION = "location";

    /**
     * 初始化：turbonet enable 配置
     */
    public static final String TURBONET_ENGINE = "turbonet_engine";

    /**
     * 初始化：turbonet 引擎 1 表示使用外部的，0 表示用 sdk 的，默认 1，使用外部的
     */
    public static final String EXTERNAL_TURBONET = "external_turbonet";


    /**
     * 当前升级的算法成词
     */
    public static final String OTA_ALG_WAK = "wak";//唤醒词
    /**
     * Algorithm names as strings; config passes each ota_algorithms entry's "name" to setAlgType
     * without checking it against this list.
     */
    public static final String OTA_ALG_VAD = "vad";//vad
    public static final String OTA_ALG_NNNS = "nnns";//唤醒噪声
    public static final String OTA_ALG_AKS = "aks";//唤醒
    public static final String OTA_ALG_AEC = "aec";//回声消除
    public static final String OTA_ALG_ASR = "offline_asr";//离线识别
    public static final String OTA_ALG_TTS = "tts";//离在合成

    /**
     * ota请求的host. OtaServiceManager sets it to the host of the OTA URL only, e.g.
     * "ota-update.example" for the default, and only when the SDK's own turbonet engine is used.
     */
    public static String requestUrl = "";
    public static String agentUrl = "";
}
