package com.selretro.http;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;

/**
 * Runs each request as an {@link AsyncHttpRequest} on a background pool; the response handler gets
 * its callbacks on the thread that made the request.
 */
public class AsyncHttpClient {
    /**
     * A cap on open connections across all requests of this client.
     */
    private static final int DEFAULT_MAX_CONNECTIONS = 10;
    /**
     * Used for both the connect timeout and the socket read timeout: 10 seconds each.
     */
    private static final int DEFAULT_TIMEOUT = 10 * 1000;
    private static final int DEFAULT_MAX_RETRIES = 3;

    private final DefaultHttpClient httpClient;
    private final HttpContext httpContext;
    private final ExecutorService threadPool;

    public AsyncHttpClient() {
        BasicHttpParams params = new BasicHttpParams();
        ConnManagerParams.setMaxTotalConnections(params, DEFAULT_MAX_CONNECTIONS);
        HttpConnectionParams.setConnectionTimeout(params, DEFAULT_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, DEFAULT_TIMEOUT);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // Only http and https are registered, each on its standard port.
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        // The thread-safe manager lets the pool threads share this one client.
        httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);
        // AsyncHttpRequest asks this handler whether a failed attempt is tried again.
        httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(DEFAULT_MAX_RETRIES, false));
        // One context for every request, so state kept in it, such as cookies, is shared. The Sync
        // wrapper synchronizes access from several pool threads.
        httpContext = new SyncBasicHttpContext(new BasicHttpContext());
        // Unbounded, so each waiting request gets a thread, while connections stay capped at
        // DEFAULT_MAX_CONNECTIONS.
        threadPool = Executors.newCachedThreadPool();
    }

    /**
     * The context must be the Activity that asks: callbacks stop once it is finishing.
     */
    public void get(Context context, String url, AsyncHttpResponseHandler responseHandler) {
        // The handler gets its callbacks on the thread that created it, not on the one calling
        // get.
        threadPool.submit(new AsyncHttpRequest(context, httpClient, httpContext, new HttpGet(url), responseHandler));
    }
}
