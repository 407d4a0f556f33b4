/*
 * Logs both network quality callbacks at debug level; the executor given to the constructor is
 * handed to the NetworkQualityListener superclass.
 */
package com.baidu.algota.net;

import android.util.Log;

import com.baidu.turbonet.net.NetworkQualityListener;

import java.util.concurrent.Executor;

/**
 * Sample implementation of {@link NetworkQualityListener} that logs the
 * network quality callbacks.
 */
public class SampleNetworkQualityListener extends NetworkQualityListener {
  private static final String TAG = "QualityListener";

  public SampleNetworkQualityListener(Executor executor) {
    super(executor);
  }

  public void onNetworkQualityStats(String stats) {
    Log.d(TAG, "turbonet:" + stats);
  }

  public void onNetworkQualityObservation(int qualityStats) {
    // String.format fills %d with the observation, so a value of 3 logs "=====
    // onNetworkQualityObservation(3)".
    Log.d(TAG, "turbonet" + String.format("===== onNetworkQualityObservation(%d)", qualityStats));
  }
}
