/*
 * Gives this install a stable device id, stored in private shared preferences under a fixed file
 * and key.
 */
package com.baidu.algota.utils.internal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * 设备标识
 */
public class Policy {

    private static final String PREFS = "algota_policy";
    private static final String KEY_UID = "uid";

    /**
     * An id made once for this device and kept in the app's preferences, so every call and every
     * start gives the same one.
     */
    public static synchronized String uid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uid = prefs.getString(KEY_UID, "");
        // An empty value means no id has been stored yet, because the empty default comes back
        // when the key is absent.
        if (uid.isEmpty()) {
            // A random UUID with its dashes removed and its letters uppercased gives 32 hex
            // characters.
            uid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            // commit() writes synchronously, and the synchronized method keeps two threads from
            // each making and storing a different id.
            prefs.edit().putString(KEY_UID, uid).commit();
        }
        return uid;
    }
}
