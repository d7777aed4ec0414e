/*
 * Runs one Apache HttpClient request on the calling thread, with retries, and reports start,
 * response, retry, failure and finish to an AsyncHttpResponseHandler. Before every report,
 * willSendRequest requires a non-null handler and a context that is not a finishing Activity. Once
 * the screen is closing, callbacks stop, even though the request itself may still complete. run
 * sends start, then runs the retry loop, then reports a failure if an IOException escapes, then
 * sends finish.
 */
package com.selretro.http;

import android.app.Activity;
import android.content.Context;

import com.selretro.utils.LogUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * Internal class, representing the HttpRequest, done asynchronously
 */
class AsyncHttpRequest implements Runnable {
    private static final String TAG = AsyncHttpRequest.class.getSimpleName();
    private final AbstractHttpClient client;
    private final HttpContext context;
    private final HttpUriRequest request;
    private final AsyncHttpResponseHandler responseHandler;
    /**
     * Counts attempts passed to the retry handler; it starts at 0 and is not raised by connection
     * pool timeouts.
     */
    private int executionCount;
    /**
     * Must be an Activity: isFinishing casts it, and a plain Context would throw
     * ClassCastException.
     */
    private Context mainContext;

    public AsyncHttpRequest(Context context, AbstractHttpClient client, HttpContext httpContext, HttpUriRequest request,
            AsyncHttpResponseHandler responseHandler) {
        mainContext = context;

        this.client = client;
        this.context = httpContext;
        this.request = request;
        this.responseHandler = responseHandler;
    }

    @Override
    public void run() {
        if (willSendRequest())
            responseHandler.sendStartMessage();

        try {
            // Either returns after one completed request or throws the last recorded cause.
            makeRequestWithRetries();
        } catch (IOException e) {
            if (willSendRequest()) {
                responseHandler.sendFailureMessage(0, null, null, e);
            }
        }

        if (willSendRequest())
            responseHandler.sendFinishMessage();

    }

    private boolean isFinishing() {
        // Throws ClassCastException if mainContext is not an Activity.
        return ((Activity) mainContext).isFinishing();
    }

    private boolean willSendRequest() {
        if (!isFinishing() && responseHandler != null) {
            LogUtil.i(TAG, "willSendRequest true");
            return true;
        }

        LogUtil.i(TAG, "willSendRequest false");
        return false;
    }

    /**
     * Returns true without sending anything if the thread is already interrupted. Returns false
     * for a null or non-200 response. The response is handed to the handler before the status
     * check, so non-200 responses still reach it.
     */
    private boolean makeRequest() throws IOException, InterruptedException {
        if (!Thread.currentThread().isInterrupted()) {
            // A URI with no scheme, such as a bare path, is rejected before the client is called.
            if (request.getURI().getScheme() == null) {
                // MalformedURLException is a subclass of IOException so processed in the caller.
                throw new MalformedURLException("No valid URI scheme was provided");
            }

            long stime = System.currentTimeMillis();
            HttpResponse response = client.execute(request, context);
            if (!Thread.currentThread().isInterrupted()) {
                if (willSendRequest()) {
                    responseHandler.sendResponseMessage(mainContext, request, response);
                }
            }
            if (response == null || response.getStatusLine().getStatusCode() != 200) {
                return false;
            }
        }

        return true;

    }

    private void makeRequestWithRetries() throws IOException {
        // retry controls the loop, succ records whether a 200 arrived, and cause keeps the last
        // failure to rethrow.
        boolean retry = true;
        boolean succ = false;
        IOException cause = null;
        HttpRequestRetryHandler retryHandler = client.getHttpRequestRetryHandler();
        try {
            while (retry) {
                try {
                    // any completed request ends the loop; only a 200 response counts as success
                    succ = makeRequest();
                    // Any completed request ends the loop, even a non-200 response; only
                    // exceptions lead to another attempt.
                    return;
                } catch (ConnectionPoolTimeoutException e) {
                    // connection pool timeout, try again
                    e.printStackTrace();
                } catch (UnknownHostException e) {
                    // retry only if this is NOT the first attempt
                    cause = new IOException("UnknownHostException exception: " + e.getMessage());
                    // On a first attempt executionCount is 0, so the && stops evaluation: no
                    // increment, no retry, and the error is thrown. For example, after one earlier
                    // IOException the count is 1, it becomes 2 here, and the retry handler
                    // decides.
                    retry = (executionCount > 0) && retryHandler.retryRequest(cause, ++executionCount, context);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    cause = new IOException("NPE in HttpClient: " + e.getMessage());
                    // An NPE from inside HttpClient is wrapped as an IOException and counted like
                    // an I/O failure.
                    retry = retryHandler.retryRequest(cause, ++executionCount, context);
                } catch (IOException e) {
                    cause = e;
                    retry = retryHandler.retryRequest(cause, ++executionCount, context);
                }
                // A pool timeout leaves retry true and the count unchanged, so the loop runs again
                // without asking the retry handler. Every repeat sends a retry message if
                // callbacks are still allowed.
                if (retry && willSendRequest())
                    responseHandler.sendRetryMessage();
            }
        } catch (InterruptedException e) {
            // interrupted: give up with the last recorded cause
        } catch (Exception e) {
            // catch anything else
            e.printStackTrace();
            // Any other exception ends the loop and is rethrown as an IOException carrying its
            // message.
            cause = new IOException("Unhandled exception: " + e.getMessage());
        } finally {
            if (!succ) {
                // Aborts the request whenever no 200 was seen, which covers both thrown errors and
                // completed non-200 responses.
                request.abort();
            }
        }

        // Reached only when the loop ends without a completed request, so run reports this as a
        // failure.
        throw (cause);
    }
}
