/*
 * Stand-in for the vendor network library com.baidu.turbonet, which no registry serves.
 * An HttpURLConnection of the engine's that does its work through the JDK's own
 * HttpURLConnection: it goes through the engine's proxy, to a set destination address if any,
 * unzips gzip answers unless told not to, reports each request to the engine and turns a failure
 * into a UrlRequestException with a net error code.
 */
package com.baidu.turbonet.net.urlconnection;

import com.baidu.turbonet.net.TurbonetEngine;
import com.baidu.turbonet.net.UrlRequestException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public class CronetHttpURLConnection extends HttpURLConnection {

    private static final int ERR_FAILED = -2;
    private static final int ERR_ABORTED = -3;
    private static final int ERR_CONNECTION_REFUSED = -102;
    private static final int ERR_NAME_NOT_RESOLVED = -105;
    private static final int ERR_CONNECTION_TIMED_OUT = -118;

    private final TurbonetEngine engine;
    private HttpURLConnection delegate;
    private String destinationAddress;
    private int requestTimeoutMs = 0;
    private boolean flushImmediately = false;
    private boolean autoUngzip = true;
    private boolean cancelled = false;
    private boolean reported = false;
    private long startMs;

    private CronetHttpURLConnection(URL url, TurbonetEngine engine) {
        super(url);
        this.engine = engine;
    }

    public static HttpURLConnection openConnection(URL url, TurbonetEngine engine) {
        if (engine.isShutdown()) {
            throw new IllegalStateException("Engine is shut down.");
        }
        return new CronetHttpURLConnection(url, engine);
    }

    /**
     * Bounds the whole request, in seconds; it stands for connect and read timeouts left unset.
     */
    public void setRequestTimeout(int seconds) {
        requestTimeoutMs = seconds * 1000;
    }

    /**
     * Sends the body as it is written instead of buffering it whole first.
     */
    public void needFlushDataImmediately(boolean flush) {
        flushImmediately = flush;
    }

    /**
     * The JDK connection always reads the answer, so this changes nothing here.
     */
    public void setNoNeedResponse(boolean noNeed) {
    }

    /**
     * "ip" or "ip:port" to connect to instead of the URL's host, which stays in the certificate
     * check.
     */
    public void setDestinationAddress(String address) {
        destinationAddress = address;
    }

    public void disableResponseAutoUngzip() {
        autoUngzip = false;
    }

    @Override
    public synchronized void connect() throws IOException {
        if (connected) {
            return;
        }
        if (cancelled) {
            throw new UrlRequestException("Request cancelled", ERR_ABORTED, null);
        }
        URL target = url;
        if (destinationAddress != null && !destinationAddress.isEmpty()) {
            String address = destinationAddress;
            if (address.indexOf(':') != address.lastIndexOf(':') && !address.startsWith("[")) {
                address = "[" + address + "]";
            }
            int port = url.getPort();
            int colon = address.lastIndexOf(':');
            if (colon > address.lastIndexOf(']')) {
                port = Integer.parseInt(address.substring(colon + 1));
                address = address.substring(0, colon);
            }
            target = new URL(url.getProtocol(), address, port, url.getFile());
        }
        delegate = (HttpURLConnection) target.openConnection(engine.getProxy());
        if (delegate instanceof HttpsURLConnection && target != url) {
            final String host = url.getHost();
            ((HttpsURLConnection) delegate).setHostnameVerifier((name, session) ->
                    HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session));
        }
        delegate.setRequestMethod(method);
        delegate.setDoInput(doInput);
        delegate.setDoOutput(doOutput);
        delegate.setUseCaches(useCaches);
        delegate.setInstanceFollowRedirects(instanceFollowRedirects);
        delegate.setConnectTimeout(getConnectTimeout() > 0 ? getConnectTimeout() : requestTimeoutMs);
        delegate.setReadTimeout(getReadTimeout() > 0 ? getReadTimeout() : requestTimeoutMs);
        for (Map.Entry<String, List<String>> header : getRequestProperties().entrySet()) {
            for (String value : header.getValue()) {
                delegate.addRequestProperty(header.getKey(), value);
            }
        }
        if (autoUngzip && getRequestProperty("Accept-Encoding") == null) {
            delegate.setRequestProperty("Accept-Encoding", "gzip");
        }
        if (flushImmediately && doOutput) {
            delegate.setChunkedStreamingMode(0);
        }
        startMs = System.currentTimeMillis();
        try {
            delegate.connect();
        } catch (IOException e) {
            throw failed(e);
        }
        connected = true;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        connect();
        try {
            return delegate.getOutputStream();
        } catch (IOException e) {
            throw failed(e);
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        connect();
        try {
            InputStream in = delegate.getInputStream();
            report(true);
            if (autoUngzip && "gzip".equalsIgnoreCase(delegate.getContentEncoding())) {
                return new GZIPInputStream(in);
            }
            return in;
        } catch (IOException e) {
            throw failed(e);
        }
    }

    @Override
    public int getResponseCode() throws IOException {
        connect();
        try {
            int code = delegate.getResponseCode();
            report(true);
            return code;
        } catch (IOException e) {
            throw failed(e);
        }
    }

    @Override
    public InputStream getErrorStream() {
        return delegate == null ? null : delegate.getErrorStream();
    }

    @Override
    public String getHeaderField(String name) {
        return delegate == null ? null : delegate.getHeaderField(name);
    }

    @Override
    public String getHeaderField(int n) {
        return delegate == null ? null : delegate.getHeaderField(n);
    }

    @Override
    public String getHeaderFieldKey(int n) {
        return delegate == null ? null : delegate.getHeaderFieldKey(n);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        return delegate == null ? super.getHeaderFields() : delegate.getHeaderFields();
    }

    @Override
    public synchronized void disconnect() {
        cancelled = true;
        if (delegate != null) {
            delegate.disconnect();
        }
    }

    @Override
    public boolean usingProxy() {
        return delegate != null && delegate.usingProxy();
    }

    private synchronized void report(boolean succeeded) {
        if (!reported) {
            reported = true;
            engine.onRequestFinished(succeeded, System.currentTimeMillis() - startMs);
        }
    }

    private IOException failed(IOException e) {
        report(false);
        if (e instanceof UrlRequestException) {
            return e;
        }
        int code = ERR_FAILED;
        if (cancelled) {
            code = ERR_ABORTED;
        } else if (e instanceof UnknownHostException) {
            code = ERR_NAME_NOT_RESOLVED;
        } else if (e instanceof SocketTimeoutException) {
            code = ERR_CONNECTION_TIMED_OUT;
        } else if (e instanceof ConnectException) {
            code = ERR_CONNECTION_REFUSED;
        }
        return new UrlRequestException(e.getMessage(), code, e);
    }
}
