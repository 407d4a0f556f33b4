package com.baidu.algota.net;

import com.baidu.algota.OtaError;

import java.lang.reflect.Method;

/**
 * Network error codes used by the Net stack and their mapping to ASR error codes.
 */
public final class NetError {
  /* Connection Errors */

  /**
   * Connection was closed
   */
  public static final int ERR_CONNECTION_CLOSED = -100;

  // Connection was reset
  public static final int ERR_CONNECTION_RESET = -101;
  /* Request timeout */

  public static final int ERR_TIMED_OUT = -7;
  /**
   * A connection was attempted to an address that is not reachable.
   */
  public static final int ERR_ADDRESS_UNREACHABLE = -109;

  /* Connection Errors */
  // Failed to resolve a name.
  public static final int ERR_NAME_NOT_RESOLVED = -105;

  /* Network Errors */
  // Internet connection or wifi lost
  public static final int ERR_INTERNET_DISCONNECTED = -106;
  // connect timed out
   public static final  int ERR_CONNECTION_TIMED_OUT = -118;

  /** Class for the non-public UrlRequestException class * */
  private static Class sUrlRequestErrorClazz = null;

  /**
   * Every code maps to ASR error 2100 except ERR_NAME_NOT_RESOLVED, which maps to 5004; for
   * example ERR_TIMED_OUT (-7) gives 2100.
   */
  public static int netErrorToAsrError(int netError) {
    int asrError = OtaError.ERROR_NETWORK_NOT_AVAILABLE;

    switch (netError) {
      case ERR_NAME_NOT_RESOLVED:
        asrError = OtaError.ERROR_CLIENT_RESOLVE_URL;
        break;

      default:
        break;
    }

    return asrError;
  }

  /**
   * Returns 0 when the object is not a turbonet UrlRequestException, when that class cannot be
   * loaded, or when the reflective call fails. The lookup is reflective, so this works without
   * turbonet present.
   */
  public static int getInternalErrorCode(Object exception) {
    if (!instanceOf(exception)) {
      return 0;
    }
    try {
      if (null == sUrlRequestErrorClazz) {
        sUrlRequestErrorClazz =
          Class.forName("com.baidu.turbonet.net.UrlRequestException");
        final Method getInternalErrorCode =
          sUrlRequestErrorClazz.getDeclaredMethod("getCronetInternalErrorCode");
        return (int) getInternalErrorCode.invoke(exception);
      }
      else {
        return
          (int) sUrlRequestErrorClazz.getDeclaredMethod("getCronetInternalErrorCode").invoke(exception);
      }
    }
    catch (Exception e) {
      return 0;
    }
  }

  /**
   * Caches the loaded class; if loading fails, false is returned and loading is retried on the
   * next call.
   */
  private static boolean instanceOf(Object exception) {
    if (sUrlRequestErrorClazz == null) {
      try {
        sUrlRequestErrorClazz = Class.forName("com.baidu.turbonet.net.UrlRequestException");
      }
      catch (ClassNotFoundException ignored) {
        return false;
      }
      return sUrlRequestErrorClazz.isInstance(exception);
    }
    else {
      return sUrlRequestErrorClazz.isInstance(exception);
    }
  }
  private NetError() { }
}
