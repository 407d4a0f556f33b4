/*
 * Network helpers that read the device's connection type and tell an IP literal from a host name.
 */
package com.baidu.algota.utils.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.regex.Pattern;

/**
 * 网络工具
 */
public class Utility {

    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    /**
     * Loose IPv6 form made of hex digits, colons and dots, with at least one colon and optional
     * brackets, so "::1" and "[::1]" both match.
     */
    private static final Pattern IPV6 = Pattern.compile("\\[?[0-9a-fA-F:.]*:[0-9a-fA-F:.]*]?");

    /**
     * The kind of the current network: "wifi", "2g", "3g", "4g", "5g", "mobile" for another
     * mobile generation, "other" for another kind, and "none" when nothing is connected.
     */
    @SuppressWarnings("deprecation")
    public static String getWifiOr2gOr3G(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Either a missing ConnectivityManager or no active network leads to "none" below, so
        // callers never get null.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        // Anything that is neither Wi-Fi nor mobile, such as ethernet, is reported as "other".
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return "other";
        }
        // The mobile subtype decides the generation; IWLAN is grouped with LTE as "4g".
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2g";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3g";
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4g";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5g";
            // Subtypes not listed here, including NETWORK_TYPE_UNKNOWN, fall back to the generic
            // "mobile".
            default:
                return "mobile";
        }
    }

    /**
     * Whether the host is an IPv4 or IPv6 literal rather than a name.
     */
    public static boolean isIp(String host) {
        // Both patterns use matches(), so the whole string must fit; a null host is not an IP.
        return host != null && (IPV4.matcher(host).matches() || IPV6.matcher(host).matches());
    }
}
