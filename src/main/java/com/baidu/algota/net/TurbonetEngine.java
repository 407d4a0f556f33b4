/*
 * Wraps an external networking engine class and reaches it through reflection, behind one
 * process-wide instance. Callers set the cuid, library path, preconnect host and parameter map
 * first, then call init. init merges defaults with the stored parameters, drives the engine's
 * builder step by step, builds the engine and registers a network quality listener. Later calls
 * read the built engine: shutdown, quality stats, host resolution. Static fields such as the
 * parameter map, preconnect URL and backup addresses are shared by all callers and only take
 * effect when read during init.
 */
package com.baidu.algota.net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.algota.CommonParam;
import com.baidu.turbonet.net.WebSocket;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * One instance per process, from getInstance. The engine object it holds is built once by init and
 * kept until shutdownEngine clears it.
 */
public final class TurbonetEngine {
	private static final String TAG = TurbonetEngine.class.getSimpleName();
	/** 双引擎左引擎类型 */
	public static final int TYPE_ENGINE_LEFT = 1;

	/** 双引擎右引擎类型 */
	public static final int TYPE_ENGINE_RIGHT = 2;

	/**
	 * volatile, so the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile TurbonetEngine mInstance = null;
	private Context mContext;
	/**
	 * Stays null if the engine class cannot be loaded; init then fails in its own catch, because
	 * it loads the builder class separately.
	 */
	private Class turbonetEngineCls = null;
	private Object turbonetEngineObj = null;
	/**
	 * Set only at the end of a successful init; together with turbonetEngineObj it stops init from
	 * building twice.
	 */
	private boolean hasInit = false;
	private String mCuid = "";
	private String libraryPath = "";
	public static boolean useTestUrl = false;
	public static boolean useExternalEngine = true; //是否使用turbonet
	/**
	 * Comma-separated entries of the form prefix|number, each ending with a comma.
	 * setPreConnectHost rewrites the first entry.
	 */
	private static String preConnectUrl = "https://api.example|2,https://quic.example|1,";
	private static String preConnectHost = null;
	private static String quicHost = "quic.example";
	/**
	 * Static map filled by setTurbonetParams; entries are added or overwritten, never removed.
	 */
	private static HashMap turbonetParams = new HashMap();

	public static String tcpVipTB = "203.0.113.10";
	public static String tcpVipTN = "203.0.113.20";
	public static String quicVipTB = "203.0.113.10";
	public static String quicVipTN = "203.0.113.20";

	public static final int WEBSOCKETOPEN = 10;
	public static final int WEBSOCKETFAILURE = 12;
	public static final int WEBSOCKETCLOSE = 13;
	public static final int WEBSOCKETCLOSERROR = 14;

	public static final int WEBSOCKETMESSAGE = 21;
	public static String[] protocol = { "websocket" };
	private int reconnect = 3;
	private WebSocket mWebSocket = null;

	private SampleNetworkQualityListener sampleNetworkQualityListener = null;
	/** One executor for the quality listener, kept across inits. */
	private final ExecutorService qualityExecutor = Executors.newSingleThreadExecutor();

	private TurbonetEngine() {
		try {
			// On failure the exception is only printed, so construction never fails.
			turbonetEngineCls = Class.forName("com.baidu.turbonet.net.TurbonetEngine");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static TurbonetEngine getInstance() {
		if (null == mInstance) {
			synchronized (TurbonetEngine.class) {
				if (null == mInstance) {
					mInstance = new TurbonetEngine();
				}
			}
		}
		return mInstance;
	}

	public synchronized Object getTurbonetEngine() {
		return turbonetEngineObj;
	}

	public synchronized void shutdownEngine() {
		if (turbonetEngineObj != null) {
			try {
				Method shutdown = turbonetEngineCls.getDeclaredMethod("shutdown");
				shutdown.invoke(turbonetEngineObj);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Cleared even if shutdown throws, so a later init builds a new engine.
			hasInit = false;
			turbonetEngineObj = null;
		}
	}

	/**
	 * Returns early with no effect when an engine is already set (by init or setTurbonetEngine),
	 * the context is null, or init already succeeded. Any exception thrown before build returns
	 * leaves the engine null, so a later call retries from the start. Once build returns an
	 * object, every later call returns at the first check, even if a step after build threw.
	 */
	public synchronized void init(Context context) {
		if (turbonetEngineObj != null) {
			return;
		}

		if (context == null || hasInit) {
			return;
		}

		mContext = context.getApplicationContext();
		try {
			Class<?> cEngineBuilder = Class.forName("com.baidu.turbonet.net.TurbonetEngine$Builder");
			Constructor builderConstructor = cEngineBuilder.getDeclaredConstructor(Context.class);
			Object engineBuilderObj = builderConstructor.newInstance(mContext);

			HashMap params = TurbonetEngine.getTurbonetParams();

			// A stored value of the wrong type, such as a String for a boolean key, throws
			// ClassCastException here and aborts init through the outer catch.
			boolean enableBaiduDns = (params.get("enableBaiduDns") == null) ? true : (Boolean) params.get("enableBaiduDns");
			boolean enableQuic = (params.get("enableQuic") == null) ? true : (Boolean) params.get("enableQuic");
			boolean enablePreconn = (params.get("enablePreconn") == null) ? true : (Boolean) params.get("enablePreconn");
			String setForcedQuicHints = (params.get("setForcedQuicHints") == null) ? "quic.example:443" : (String) params.get("setForcedQuicHints");
			String addPreconnPrefixes = (params.get("addPreconnPrefixes") == null) ? TurbonetEngine.preConnectUrl : (String) params.get("addPreconnPrefixes");

			Method setAppName = cEngineBuilder.getDeclaredMethod("setAppName", String.class);
			setAppName.invoke(engineBuilderObj, "vse");
			Method setAppVersion = cEngineBuilder.getDeclaredMethod("setAppVersion", String.class);
			setAppVersion.invoke(engineBuilderObj, "1.0");
			Method setAppCuid = cEngineBuilder.getDeclaredMethod("setAppCuid", String.class);
			setAppCuid.invoke(engineBuilderObj, mCuid);
			Method enableBaiduDnsFun = cEngineBuilder.getDeclaredMethod("enableBaiduDns", boolean.class);
			enableBaiduDnsFun.invoke(engineBuilderObj, enableBaiduDns);
			Method enableQuicFun = cEngineBuilder.getDeclaredMethod("enableQuic", boolean.class);
			enableQuicFun.invoke(engineBuilderObj, enableQuic);
			Method setForcedQuicHintsFun = cEngineBuilder.getDeclaredMethod("setForcedQuicHints", String.class);
			setForcedQuicHintsFun.invoke(engineBuilderObj, setForcedQuicHints);
			Method enablePreconnFun = cEngineBuilder.getDeclaredMethod("enablePreconn", boolean.class);
			enablePreconnFun.invoke(engineBuilderObj, enablePreconn);
			Method addPreconnPrefixesFun = cEngineBuilder.getDeclaredMethod("addPreconnPrefixes", String.class);
			addPreconnPrefixesFun.invoke(engineBuilderObj, addPreconnPrefixes);
			Method enableNetworkQualityEstimator = cEngineBuilder.getDeclaredMethod("enableNetworkQualityEstimator", new Class[] { boolean.class, String.class });
			enableNetworkQualityEstimator.invoke(engineBuilderObj, new Object[] { true, "" });
			if (!TextUtils.isEmpty(this.libraryPath)) {
				Method setLibraryName = cEngineBuilder.getDeclaredMethod("setLibraryName", String.class);
				setLibraryName.invoke(engineBuilderObj, this.libraryPath);
			}

			if (!TextUtils.isEmpty(CommonParam.requestUrl)) {
				String requestPrefixes = new StringBuilder().append("https://").append(CommonParam.requestUrl).append("|2,").append("https://").append("quic.example|1,").toString();
				Log.d(TAG, "addPreconnPrefixes:" + requestPrefixes);
				addPreconnPrefixesFun = cEngineBuilder.getDeclaredMethod("addPreconnPrefixes", String.class);
				addPreconnPrefixesFun.invoke(engineBuilderObj, requestPrefixes);
			} else {
				if (TurbonetEngine.useTestUrl) {
					String testPreConnectUrl = "https://" + "test.example" + "|2,https://quic.example|1,";

					addPreconnPrefixesFun = cEngineBuilder.getDeclaredMethod("addPreconnPrefixes", String.class);
					addPreconnPrefixesFun.invoke(engineBuilderObj, testPreConnectUrl);
				} else {
					addPreconnPrefixesFun.invoke(engineBuilderObj, addPreconnPrefixes);
				}
			}

			// These three are null unless the caller stored them, and are passed on unchanged.
			String accountId = (String) params.get("accountId");
			String dnsSecret = (String) params.get("dnsSecret");
			String dnsTag = (String) params.get("dnsTag");
			// Must be stored as an Integer, or the cast fails and init aborts.
			int dnsStartDelay = (params.get("dnsStartDelay") == null) ? 0 : (Integer) params.get("dnsStartDelay");

			Method enableBceHttpDns = cEngineBuilder.getDeclaredMethod("enableBceHttpDns", new Class[] { String.class, String.class, String.class });
			enableBceHttpDns.invoke(engineBuilderObj, new Object[] { accountId, dnsSecret, dnsTag });
			Method setHttpDnsStartDelay = cEngineBuilder.getDeclaredMethod("setHttpDnsStartDelay", new Class[] { int.class });
			setHttpDnsStartDelay.invoke(engineBuilderObj, new Object[] { dnsStartDelay });

			//agent
			if (!TextUtils.isEmpty(CommonParam.agentUrl)) {
				URL agentUrl;
				try {
					Log.d(TAG, "setHttpProxy begin");
					agentUrl = new URL(CommonParam.agentUrl);
					// Host lookup runs on the calling thread. An agent URL with no explicit port
					// uses its scheme's default port. A bad URL or an unknown host is caught
					// below, so init goes on without a proxy.
					String proxyIp = InetAddress.getByName(agentUrl.getHost()).getHostAddress();
					Log.d(TAG, "proxy ip: " + proxyIp + " port: " + agentUrl.getPort());
					Method setHttpProxy = cEngineBuilder.getDeclaredMethod("setProxyForApp", Proxy.Type.class, String.class, int.class);
					setHttpProxy.invoke(engineBuilderObj, Proxy.Type.HTTP, proxyIp,
							agentUrl.getPort() == -1 ? agentUrl.getDefaultPort() : agentUrl.getPort());
					Log.d(TAG, "setHttpProxy end");
				} catch (IOException e) {
					e.printStackTrace();
					Log.e(TAG, "SetAgent fail: agent url not invalid!");
				}
			}

			Method applyBaiduConfiguration = cEngineBuilder.getDeclaredMethod("applyBaiduConfiguration", String.class);
			// Fixed text; no stored parameter changes it.
			String conf = "{  \"conn\": {    \"preconnect_first_start_delay\": 500,    \"maintain_check_interval\": 7210,  },  \"bdns\": {    \"label\": \"vse\",    \"force_http_dns_to_v2\": true,  },"
					+ "\"ssl\": {\"zero_rtt_enabled\": false,},"

					/* 弱网检测配置 */
					+ "  \"nq\": {" + "     \"network_quality_enabled\": true," + "     \"watch_all\": true," + "     \"rejudge_interval_sec\": 10," + "     \"weak_window_sec\": 30,"
					+ "     \"weak_min_cnt\": 10," + "     \"probe_enabled\": false," + "     \"weak_policy_tcp_retrans_enable\": true," + "     \"weak_policy_tcp_retrans_percentage\": 30,"
					+ "     \"weak_policy_tcp_recv_len_enable\": false," + "     \"weak_policy_http_ttfb_enable\": true," + "     \"weak_policy_http_ttfb_threshold_ms\": 800,"
					+ "     \"weak_policy_http_ttfb_percentage\": 30," + "     \"weak_policy_tcp_rtt_enable\": true," + "     \"weak_policy_tcp_rtt_threshold_ms\": 500,"
					+ "     \"weak_policy_tcp_rtt_percentage\": 30," + "     \"debug_log\": false,  }," + "}";

			applyBaiduConfiguration.invoke(engineBuilderObj, conf);

			//add vip
			Method addBdnsBackupHosts = cEngineBuilder.getDeclaredMethod("addBdnsBackupHosts", String.class);
			// Built from the four VIP fields at each init, so changes to those fields count only
			// before init. Each entry is host|address;address followed by a comma.
			String bdnsBackupHosts = new StringBuilder().append("api.example|").append(tcpVipTB).append(";").append(tcpVipTN).append(",").append("quic.example|").append(quicVipTB)
					.append(";").append(quicVipTN).append(",").append("test.example|").append(tcpVipTB).append(";").append(tcpVipTN).append(",").toString();
			addBdnsBackupHosts.invoke(engineBuilderObj, bdnsBackupHosts);

			//invoke build
			Method buildMethod = cEngineBuilder.getDeclaredMethod("build");
			// From here on the engine is set, so even if a later step throws, the first check in
			// init stops any rebuild.
			turbonetEngineObj = buildMethod.invoke(engineBuilderObj);
			Log.d(TAG, "TurbonetEngineObj = " + turbonetEngineObj);

			try {
				// Every listener made here gets the same single-thread executor, so a rebuild
				// after shutdownEngine adds no new thread. If construction throws, the engine is
				// still kept and init still succeeds, just without a listener.
				sampleNetworkQualityListener = new SampleNetworkQualityListener(qualityExecutor);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// register network quality listener
			
			if (this.sampleNetworkQualityListener != null) {
				((com.baidu.turbonet.net.TurbonetEngine) turbonetEngineObj).startAltQuicInterceptor();
				((com.baidu.turbonet.net.TurbonetEngine) turbonetEngineObj).addNetworkQualityListener(this.sampleNetworkQualityListener);

			}

			Log.d(TAG, "turbonet init successfully");
			hasInit = true;

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "turbonet lib init failed ");
		}
	}

	/**
	 * Synchronized, so shutdownEngine cannot clear the engine between the check and the call.
	 */
	public synchronized void onNetworkQualityStats() {
		// Does nothing until init has built an engine and created a listener.
		if (turbonetEngineObj != null && sampleNetworkQualityListener != null) {
			((com.baidu.turbonet.net.TurbonetEngine) turbonetEngineObj).getNetworkQualityStats(sampleNetworkQualityListener);
		}
	}

	public URL getTurbonetUrl(String strUrl, boolean isQuic) throws MalformedURLException {
		URL url = null;
		if (isQuic) {
			URL oldUrl = new URL(strUrl);
			String preHost = oldUrl.getHost();
			String newUrlStr = strUrl.replaceFirst(Pattern.quote(preHost), quicHost);
			strUrl = newUrlStr + "_qc";
			url = new URL(strUrl);
		} else {
			url = new URL(strUrl);
		}

		Log.i(TAG, "getTurbonetUrl url=" + strUrl + " ,isQuic=" + isQuic);
		return url;
	}

	/**
	 * Copies each entry into the shared static map, so values from earlier calls stay unless
	 * overwritten. The map is read only by init, so calls after a successful init have no effect
	 * until the engine is shut down and built again.
	 */
	public void setTurbonetParams(HashMap params) {
		Set keys = params.keySet();
		for (String key : (Set<String>) keys) {
			turbonetParams.put(key, params.get(key));
		}
	}

	public static HashMap getTurbonetParams() {
		// A new map of the defaults, with whatever setTurbonetParams stored put over them, so the
		// caller's values win and later defaults (setPreConnectHost) still apply.
		HashMap params = new HashMap();
		params.put("enableBaiduDns", true);
		params.put("enableQuic", true);
		params.put("enablePreconn", true);
		params.put("addPreconnPrefixes", TurbonetEngine.preConnectUrl);
		params.put("setForcedQuicHints", "quic.example:443");

		String vHost = new StringBuilder().append("api.example|").append(tcpVipTB).append(";").append(tcpVipTN).append(",").append("quic.example|").append(quicVipTB).append(";")
				.append(quicVipTN).append(",").append("test.example|").append(tcpVipTB).append(";").append(tcpVipTN).append(",").toString();
		// Same string that init builds for the backup hosts.
		params.put("addBdnsBackupHosts", vHost);
		params.putAll(turbonetParams);

		return params;
	}

	/**
	 * 设置外部实例化的引擎实例
	 */
	public void setTurbonetEngine(Object engine) {
		turbonetEngineObj = engine;
	}

	/**
	 * Read only by init, so it must be set before init to reach the builder.
	 */
	public void setCuid(String cuid) {
		Log.i(TAG, "cuid = " + cuid);
		mCuid = cuid;
	}

	public static String getPreConnectHost() {
		return preConnectHost;
	}

	public static void setPreConnectHost(String hostUrl) {
		Log.i(TAG, "setPreConnectHost : " + hostUrl);

		preConnectHost = hostUrl;
		preConnectUrl = new StringBuilder().append("https://").append(hostUrl).append("|2,").append("https://").append("quic.example|1,").toString();
	}

	/**
	 * Returns "" when no engine is built or the reflective call throws. The null check reads
	 * through getInstance, while the call uses this object's field; both are the same singleton.
	 */
	public String getDnsResult(String host) {
		Object engine = getInstance().getTurbonetEngine();
		String ipaddr = "";

		if (engine != null) {
			try {
				Log.d(TAG, "getDnsResult start:" + System.currentTimeMillis());
				Method resolveHost = turbonetEngineCls.getDeclaredMethod("resolveHost", String.class, boolean.class, int.class);
				ipaddr = (String) resolveHost.invoke(turbonetEngineObj, host, false, 500);
				Log.d(TAG, "getDnsResult end:" + System.currentTimeMillis());
				Log.d(TAG, "getDnsResult ipAddress:" + ipaddr);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return ipaddr;
	}

	/**
	 * An empty or null path skips setLibraryName during init, so the builder keeps its own choice;
	 * set before init.
	 */
	public void setLibraryPath(String libraryPath) {
		this.libraryPath = libraryPath;
	}
}
