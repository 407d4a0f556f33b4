/*
 * Interface through which the native side asks the app for dat file versions.
 */
package com.baidu.algota;

/**
 * Handed in by the app to initOtaSdk; answers the version of an algorithm's dat file.
 */
public interface IOTAEventEngine {

    public String getDatFileVersion(String algName, String lid);
}
