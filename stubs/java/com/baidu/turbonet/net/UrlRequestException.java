/*
 * Stand-in for the vendor network library com.baidu.turbonet, which no registry serves.
 * Thrown by the stand-in's CronetHttpURLConnection when a request fails, carrying a net error code.
 */
package com.baidu.turbonet.net;

import java.io.IOException;

public class UrlRequestException extends IOException {

    private final int cronetInternalErrorCode;

    public UrlRequestException(String message, int cronetInternalErrorCode, Throwable cause) {
        super(message, cause);
        this.cronetInternalErrorCode = cronetInternalErrorCode;
    }

    public int getCronetInternalErrorCode() {
        return cronetInternalErrorCode;
    }
}
