/*
 * Performs blocking HTTP transfers: startUploader posts a JSON header enriched with SDK, module
 * and device data and returns the body of a 200 response as bytes, while startDownloader fetches
 * one byte range of a file and writes it at the matching offset of a local file. Each call opens
 * its connection through the TurbonetEngine, reached by reflection, when Config enables it and the
 * engine exists, and otherwise through HttpURLConnection, optionally via the proxy from
 * getAgentProxy. Open connections live in fields so cancel can disconnect them, and each call
 * clears its field when done. HTTPS connections use DO_VERIFY, whose hostname mapping reads the
 * static mHostIp set by the latest upload.
 */
package com.baidu.algota.net;

import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.algota.CommonParam;
import com.baidu.algota.OtaServiceManager;
import com.baidu.algota.utils.internal.Config;
import com.baidu.algota.utils.internal.Utility;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

public class OtaHttpConnection {
    private static final String TAG = OtaHttpConnection.class.getSimpleName();

    /**
     * Connect and read timeouts are in milliseconds for HttpURLConnection; REQUEST_TIMEOUT is
     * passed unchanged to the Turbonet setRequestTimeout method.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 9000;
    private static final int REQUEST_TIMEOUT = 120;
    /**
     * These are fields rather than locals so cancel can reach the live connection; the start
     * methods set them to null in their finally blocks.
     */
    private HttpURLConnection mUploadConnection = null;
    private HttpURLConnection mDownloadConnection = null;
    /**
     * The download stream is kept here and closed in the finally block of startDownloader.
     */
    private BufferedInputStream inputStream;

    private static final String BACKUP_URL_NORTH = "203.0.113.10";
    private static final String BACKUP_URL_SOUTH = "203.0.113.20";
    /**
     * Both are static, so they are shared by every instance: mIpAddr keeps the last Turbonet DNS
     * result, and mHostIp keeps the last upload url host that convertHostname compares against.
     */
    private static String mIpAddr = ""; // 获取httpdns域名解析的ip地址和端口号
    private static String mHostIp = ""; // url的域名，用于convertHostname转换


    private OtaHttpConnection() {
    }

    /**
     * This is the only way to create an instance, because the constructor is private.
     */
    public static OtaHttpConnection newOtaHttpConnection() {
        return new OtaHttpConnection();
    }

    /**
     * 同步上传接口，如果此接口调用在主线程执行，需要调用者自行修改。
     *
     * @param url  上传的url地址
     * @param head 上传的头部信息(json)，这里为了方便使用byte[]。
     */
    public byte[] startUploader(String url, byte[] head) {
        // The header bytes are decoded with the platform default charset; invalid JSON makes the
        // JSONObject constructor throw, which ends in the outer catch and a null result.
        String headJsonStr = new String(head);
        Log.i(TAG, "[startUploader] url = " + url + "-head-" + headJsonStr);
        OutputStream outputStream = null;
        BufferedReader bufferedReader = null;
        try {
            JSONObject headJsonObj = new JSONObject(headJsonStr);
            headJsonObj.put("sdk_version", OtaServiceManager.getInstance().sdkVersion);

            headJsonObj.put("module_info", new JSONObject(OtaServiceManager.getInstance().mModuleMap));
            headJsonObj.put("extension", OtaServiceManager.getInstance().externalObj);

            // When the header has no device_info object this is null, the next put throws, and the
            // method returns null without sending anything.
            JSONObject deviceInfo = headJsonObj.optJSONObject("device_info");

            // Free space is measured on the storage holding the OtaServiceManager file path and
            // reported in bytes.
            StatFs sf = new StatFs(OtaServiceManager.getInstance().getFilePath());
            if (null != sf) {
                deviceInfo.put("space_surplus", sf.getAvailableBytes());
            }

            deviceInfo.put("device_os_version", android.os.Build.VERSION.RELEASE);
            deviceInfo.put("device_model", android.os.Build.MODEL);
            deviceInfo.put("network_state", Utility.getWifiOr2gOr3G(OtaServiceManager.getInstance().mContext));

            Log.i(TAG, "path=" + OtaServiceManager.getInstance().getFilePath());
            Log.i(TAG, "" + headJsonObj);
            // url为ws的，不获取域名
            if (!url.contains("ws")) {
                // 获取域名，用于convertHostname转换
                try {
                    mHostIp = new URL(url).getHost();
                    Log.d(TAG, "url: " + url + " mHostIp: " + mHostIp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The Turbonet classes are reached only through reflection, so a missing class or
            // method throws and the upload returns null instead of falling back to
            // HttpURLConnection.
            if (Config.isUseTurbonet() && TurbonetEngine.getInstance().getTurbonetEngine() != null) {
                Log.d(TAG, "ota setupUploadConnection use Turbonet");
                URL postUrl = TurbonetEngine.getInstance().getTurbonetUrl(url, false);
                // 通过反射创建turbonet连接
                Class engineClass = Class.forName("com.baidu.turbonet.net.TurbonetEngine");
                Object turbonetConnection = Class.forName("com.baidu.turbonet.net.urlconnection.CronetHttpURLConnection")
                        .getDeclaredMethod("openConnection", URL.class, engineClass)
                        .invoke(null, postUrl, TurbonetEngine.getInstance().getTurbonetEngine());
                turbonetConnection.getClass().getDeclaredMethod("setRequestTimeout", int.class)
                        .invoke(turbonetConnection, REQUEST_TIMEOUT);
                turbonetConnection.getClass().getMethod("needFlushDataImmediately", boolean.class)
                        .invoke(turbonetConnection, true);

                turbonetConnection.getClass().getMethod("setNoNeedResponse", boolean.class)
                        .invoke(turbonetConnection, true);

                String originalHost = postUrl.getHost();
                String scheme = postUrl.getProtocol();
                // 获取ip:port
                mIpAddr = TurbonetEngine.getInstance().getDnsResult(originalHost);
                Log.d(TAG, "[setupUploadConnection] scheme:" + scheme + " mIpAddr: " + mIpAddr);

                if (!TextUtils.isEmpty(mIpAddr)) {
                    Log.d(TAG, "uploadConnection set ipAddressAndPort:" + mIpAddr);
                    turbonetConnection.getClass().getDeclaredMethod("setDestinationAddress", String.class)
                            .invoke(turbonetConnection, mIpAddr);
                }

                mUploadConnection = (HttpURLConnection) turbonetConnection;
                mUploadConnection.setRequestProperty("Host", originalHost);
            } else {
                Log.d(TAG, "ota setupUploadConnection use HttpURLConnection");
                Proxy proxy = getAgentProxy();
                if (proxy != null) {
                    // 设置代理
                    mUploadConnection = (HttpURLConnection) (new URL(url)).openConnection(proxy);
                } else {
                    mUploadConnection = (HttpURLConnection) (new URL(url)).openConnection();
                }
            }

            if (mUploadConnection == null) {
                Log.d(TAG, "mUploadConnection is null");
                return null;
            }
            // Only HTTPS connections take a hostname verifier; DO_VERIFY falls back to the mapped
            // name when the platform check fails for an IP host.
            if (mUploadConnection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) mUploadConnection).setHostnameVerifier(DO_VERIFY);
            }
            // 获取该域名对应的IP，仅供网络状况异常时定位。
            try {
                // The lookup result is only logged; an unknown host throws UnknownHostException,
                // an IOException, so a failed lookup here does not stop the upload.
                String ipStr = InetAddress.getByName(new URL(url).getHost()).getHostAddress();
                Log.i(TAG, "ip address = " + ipStr);
            } catch (IOException e) {
                e.printStackTrace();
            }

            mUploadConnection.setRequestMethod("POST");
            mUploadConnection.setDoInput(true);
            mUploadConnection.setDoOutput(true);
            mUploadConnection.setUseCaches(false);

            mUploadConnection.setRequestProperty("Content-Type", "application/octet-stream");
            mUploadConnection.setConnectTimeout(CONNECT_TIMEOUT);
            mUploadConnection.setReadTimeout(READ_TIMEOUT);
            // getOutputStream opens the connection implicitly, so every request setting above must
            // be applied before it; HttpURLConnection then ignores the explicit connect that
            // follows.
            outputStream = mUploadConnection.getOutputStream();
            outputStream.write(headJsonObj.toString().getBytes());
            outputStream.flush();
            mUploadConnection.connect();

            // Only status 200 returns a body; any other status falls through to the null at the
            // end.
            int responseCode = mUploadConnection.getResponseCode();
            Log.i(TAG, "[startUploader] responseCode = " + responseCode);
            if (HttpURLConnection.HTTP_OK == responseCode) {
                // We first obtain a text reader
                bufferedReader = new BufferedReader(
                        new InputStreamReader(mUploadConnection.getInputStream()));
                final StringBuilder stringBuilder = new StringBuilder();
                String readLine = null;
                // readLine drops line terminators, so a multi-line response comes back joined
                // without newlines.
                while ((null != (readLine = bufferedReader.readLine()))) {
                    stringBuilder.append(readLine);
                }
                try {
                    bufferedReader.close();
                    bufferedReader = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.i(TAG, "[startUploader] result = " + stringBuilder.toString());
                // The text is encoded again with the platform default charset.
                return stringBuilder.toString().getBytes();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This runs on every exit, including the success return: it closes the request stream,
            // disconnects, and clears the field so a later cancel finds nothing to disconnect.
            try {
                closeSilent(outputStream);
                if (null != mUploadConnection) {
                    mUploadConnection.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mUploadConnection = null;
            }
        }
        // This is reached for a non-200 status or for any exception, so callers cannot tell the
        // two apart.
        return null;
    }

    /**
     * 文件下载器的同步接口，如果此接口调用在主线程执行，需要调用者自行修改。
     *
     * @param url    下载文件的完整地址
     * @param path   下载到的本地文件。
     * @param index    分片序号，起始位置为 index * regionLength
     * @param regionLength 分片大小，即本次要求下载的数据size
     */
    public int startDownloader(String url, String path, int index, int regionLength) {
        Log.i(TAG, "[startDownloader...]url=" + url);
        Log.i(TAG, "[startDownloader...]path=" + path + "index:" + index + "--fragmentSize:" + regionLength);
        // Return values are -1 for an empty path or url, -3 for a null connection, -2 when an
        // exception occurs before the status is read, and otherwise the HTTP status code.
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(url)) {
            Log.e(TAG, "path or url is empty");
            return -1;
        }

        RandomAccessFile raf = null;
        int responseCode = -2;
        try {
            // This is the same reflective Turbonet setup as the upload, but with automatic gunzip
            // turned off so the response bytes are written as received; no DNS override is applied
            // here.
            if (Config.isUseTurbonet() && TurbonetEngine.getInstance().getTurbonetEngine() != null) {
                Log.d(TAG, "setupDownloadConnection use Turbonet");
                URL postUrl = TurbonetEngine.getInstance().getTurbonetUrl(url, false);
                // 通过反射创建turbonet连接
                Class engineClass = Class.forName("com.baidu.turbonet.net.TurbonetEngine");
                Object turbonetConnection = Class.forName("com.baidu.turbonet.net.urlconnection.CronetHttpURLConnection")
                        .getDeclaredMethod("openConnection", URL.class, engineClass)
                        .invoke(null, postUrl, TurbonetEngine.getInstance().getTurbonetEngine());
                turbonetConnection.getClass().getDeclaredMethod("setRequestTimeout", int.class)
                        .invoke(turbonetConnection, REQUEST_TIMEOUT);
                turbonetConnection.getClass().getMethod("disableResponseAutoUngzip").invoke(turbonetConnection);
                turbonetConnection.getClass().getMethod("needFlushDataImmediately", boolean.class)
                        .invoke(turbonetConnection, true);
                mDownloadConnection = (HttpURLConnection) turbonetConnection;
                mDownloadConnection.setRequestProperty("Host", postUrl.getHost());
            } else {
                Log.d(TAG, "setupDownloadConnection use HttpURLConnection");
                Proxy proxy = getAgentProxy();
                if (proxy != null) {
                    // 设置代理
                    mDownloadConnection = (HttpURLConnection) (new URL(url)).openConnection(proxy);
                } else {
                    mDownloadConnection = (HttpURLConnection) (new URL(url)).openConnection();
                }
            }

            if (mDownloadConnection == null) {
                Log.d(TAG, "mDownloadConnection is null");
                return -3;
            }
            if (mDownloadConnection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) mDownloadConnection).setHostnameVerifier(DO_VERIFY);
            }
            mDownloadConnection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            mDownloadConnection.setConnectTimeout(CONNECT_TIMEOUT);
            mDownloadConnection.setReadTimeout(READ_TIMEOUT);
            mDownloadConnection.setRequestMethod("GET");
            mDownloadConnection.setRequestProperty("Connection", "Keep-Alive");

            // The byte range is inclusive: index 3 and regionLength 1000 give start 3000 and end
            // 3999, so the header reads bytes=3000-3999. The product uses int arithmetic and wraps
            // negative above Integer.MAX_VALUE.
            final int startingPos = index * regionLength;
            final int endingPos = startingPos + regionLength - 1;

            mDownloadConnection.setRequestProperty("Range", "bytes=" + startingPos + "-" + endingPos);
            Log.i(TAG, "compeltesize:" + startingPos + ", endPos:" + endingPos);
            inputStream = new BufferedInputStream(mDownloadConnection.getInputStream());
            // Mode rws writes content and metadata synchronously on each write; seeking to
            // startingPos lets fragments fill the same file in any order, and the file grows when
            // the offset lies past its current end.
            raf = new RandomAccessFile(path, "rws");
            raf.seek(startingPos);
            int readBytes = 4096;
            byte[] regionBuffer = new byte[readBytes];
            int fileSize = 0;
            // write to file
            while (fileSize < regionLength) {
                readBytes = inputStream.read(regionBuffer);
                Log.i(TAG, "fileSize=" + fileSize + ", regionLength=" + readBytes);
                if (readBytes <= 0) {
                    break;
                } else {
                    fileSize += readBytes;
                }
                raf.write(regionBuffer, 0, readBytes);
            }
            // The status is read only after the body is written, so a failure during the transfer
            // leaves -2.
            responseCode = mDownloadConnection.getResponseCode();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // On every exit this closes the stream, the connection and the file, then clears the
            // field.
            try {
                closeSilent(inputStream);
                if (null != mDownloadConnection) {
                    mDownloadConnection.disconnect();
                }
                if (raf != null) {
                    raf.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mDownloadConnection = null;
            }
        }
        Log.i(TAG, "responseCode:" + responseCode);
        return responseCode;
    }

    /**
     * When a start method is blocked on another thread, disconnecting closes its connection, so
     * its pending I/O fails and that call ends in its catch block, returning null or -2.
     */
    public void cancel() {
        Log.i(TAG, "cancel");
        if (null != mUploadConnection) {
            try {
                mUploadConnection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mUploadConnection = null;
            }
        }

        if (null != mDownloadConnection) {
            try {
                mDownloadConnection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mDownloadConnection = null;
            }
        }
        Log.i(TAG, "cancel end");
    }

    /**
     * Close failures are logged and swallowed so the cleanup in the finally blocks goes on.
     */
    private void closeSilent(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeable = null;
        }
    }

    final HostnameVerifier doNotVerify = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            String verifyUrl = convertHostname(hostname);
            Log.i(TAG, "hostname : " + hostname + " verifyUrl : " + verifyUrl);
            if ("vse.vendor.example".equals(verifyUrl) ||
                    "vop.vendor.example".equals(verifyUrl) ||
                    "openapi.vendor.example".equals(verifyUrl) ||
                    "audiotest.vendor.example".equals(verifyUrl) ||
                    BACKUP_URL_NORTH.equals(verifyUrl) ||
                    BACKUP_URL_SOUTH.equals(verifyUrl) ||
                    "httpsdns.vendor.example".equals(verifyUrl) ||
                    "upl.vendor.example".equals(verifyUrl) ||
                    "voice.vendor.example".equals(verifyUrl) ||
                    "voice-open.vendor.example".equals(verifyUrl)) {
                return true;
            }
            return false;
        }
    };

    /**
     * The verifier accepts when the platform default verifier accepts hostname; otherwise, and
     * only for an IP literal, it retries with the name from convertHostname when that name differs
     * and is non-empty. For example, an upload whose url host is an IP address sets mHostIp to it,
     * so the certificate is then checked against CommonParam.requestUrl.
     */
    static final HostnameVerifier DO_VERIFY = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            String verifyUrl = convertHostname(hostname);
            Log.d(TAG, "hostname : " + hostname + " verifyUrl : " + verifyUrl);
            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
            if (hv.verify(hostname, session)) {
                return true;
            }
            return Utility.isIp(hostname) && !hostname.equals(verifyUrl)
                    && !TextUtils.isEmpty(verifyUrl) && hv.verify(verifyUrl, session);
        }
    };

    /**
     * 已知域名原样返回；与上传url域名相同的hostname转换为CommonParam.requestUrl，其他原样返回。
     */
    private static String convertHostname(String hostname) {
        if ("vse.vendor.example".equals(hostname) ||
                "vop.vendor.example".equals(hostname) ||
                "openapi.vendor.example".equals(hostname)
                || "voice.vendor.example".equals(hostname)
                || "upl.vendor.example".equals(hostname)
                || "audiotest.vendor.example".equals(hostname)
                ) {
            return hostname;
        }
        // mHostIp is static and set only in startUploader, so this mapping follows the most recent
        // upload url and applies to downloads as well.
        if (hostname.equals(mHostIp)) {
            return CommonParam.requestUrl;
        }
        return hostname;

    }

    /**
     * Returns an HTTP proxy built from CommonParam.agentUrl, or null when it is empty or
     * resolution fails with IOException. An agentUrl with no explicit port uses its scheme's
     * default port.
     */
    private Proxy getAgentProxy() {
        // 设置代理
        Proxy proxy = null;
        String agentUrl = CommonParam.agentUrl;
        if (!TextUtils.isEmpty(agentUrl)) {
            String ip = "";
            int port = 0;
            try {
                URL url = new URL(CommonParam.agentUrl);
                // The resolved IP is used only for logging, and the proxy address is built from
                // the host name; an unresolvable host or a malformed agentUrl throws an
                // IOException subclass, which leaves the result null.
                ip = InetAddress.getByName(url.getHost()).getHostAddress();
                port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();

                Log.e(TAG, "ip: " + ip + " port: " + port);

                // 设置代理
                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(url.getHost(), port));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return proxy;
    }

}
