/*
 * Turns the outcome of an HTTP request into callbacks. The request thread calls the send methods,
 * and each one packs its values into a Message. That message is either posted to the creating
 * thread's Looper or, when there is none, handled at once. handleMessage then unpacks the Object[]
 * by message code and calls the matching hook, so each send method and the case that reads it must
 * agree on the order of the values. Success and failure go first to the byte[] overloads, which
 * decode the body as UTF-8 for the String overloads.
 */
package com.selretro.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.volley.toolbox.ByteArrayPool;
import com.android.volley.toolbox.PoolingByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Receives what an {@link AsyncHttpRequest} reports and hands it, on the thread that created this
 * handler (its Looper), to the callbacks. A status of 300 or more is a failure that still carries
 * its body.
 */
public abstract class AsyncHttpResponseHandler {
    /**
     * Every body is decoded to text with this charset; the response's own charset header is not
     * read.
     */
    private static final String DEFAULT_CHARSET = "UTF-8";
    private static final int BUFFER_SIZE = 4096;

    /**
     * Values of Message.what; each must match a case in handleMessage.
     */
    private static final int SUCCESS_MESSAGE = 0;
    private static final int FAILURE_MESSAGE = 1;
    private static final int START_MESSAGE = 2;
    private static final int FINISH_MESSAGE = 3;
    private static final int PROGRESS_MESSAGE = 4;
    private static final int RETRY_MESSAGE = 5;

    /** Read buffers shared by every handler. */
    protected static final ByteArrayPool mPool = new ByteArrayPool(BUFFER_SIZE * 4);

    /** Null when the creating thread has no Looper: the callbacks then run on the request thread. */
    private final Handler handler;

    /**
     * Binds to the Looper of the thread that constructs the handler, so a handler built on the
     * main thread gets its callbacks there even though the request runs in the pool.
     */
    public AsyncHttpResponseHandler() {
        Looper looper = Looper.myLooper();
        handler = looper == null ? null : new Handler(looper, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                AsyncHttpResponseHandler.this.handleMessage(msg);
                // Returning true marks the message handled, so Handler's own handleMessage is not
                // called.
                return true;
            }
        });
    }

    protected void onStart() {
    }

    protected void onFinish() {
    }

    protected void onRetry() {
    }

    protected void onProgress(int bytesWritten, int totalSize) {
    }

    /** Body as text; JsonHttpResponseHandler parses it. */
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
    }

    /** Error body as text, or null when none came. */
    public void onFailure(int statusCode, Header[] headers, Throwable e, String responseString) {
    }

    /**
     * Decodes the body and forwards it; a subclass that wants raw bytes overrides this overload
     * instead.
     */
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        onSuccess(statusCode, headers, getResponseString(responseBody));
    }

    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
        onFailure(statusCode, headers, e, getResponseString(responseBody));
    }

    private static String getResponseString(byte[] body) {
        try {
            // A missing body stays null, so the String callbacks get null rather than an empty
            // string.
            return body == null ? null : new String(body, DEFAULT_CHARSET);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    void sendStartMessage() {
        sendMessage(obtainMessage(START_MESSAGE, null));
    }

    void sendFinishMessage() {
        sendMessage(obtainMessage(FINISH_MESSAGE, null));
    }

    void sendRetryMessage() {
        sendMessage(obtainMessage(RETRY_MESSAGE, null));
    }

    protected void sendProgressMessage(int bytesWritten, int totalSize) {
        sendMessage(obtainMessage(PROGRESS_MESSAGE, new Object[]{bytesWritten, totalSize}));
    }

    void sendFailureMessage(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
        sendMessage(obtainMessage(FAILURE_MESSAGE, new Object[]{statusCode, headers, responseBody, e}));
    }

    /**
     * Runs on the request thread: the whole body is read before any result message is sent.
     */
    void sendResponseMessage(Context context, HttpUriRequest request, HttpResponse response)
            throws IOException, InterruptedException {
        StatusLine status = response.getStatusLine();
        byte[] responseBody = getResponseData(response.getEntity());
        // A request interrupted while its body was read sends neither success nor failure.
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        // For example, 404 becomes onFailure with an HttpResponseException holding 404 and its
        // reason phrase, plus the error page's bytes; 204 with no entity is a success with a null
        // body.
        if (status.getStatusCode() >= 300) {
            sendFailureMessage(status.getStatusCode(), response.getAllHeaders(), responseBody,
                    new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()));
        } else {
            sendMessage(obtainMessage(SUCCESS_MESSAGE,
                    new Object[]{status.getStatusCode(), response.getAllHeaders(), responseBody}));
        }
    }

    /**
     * Reads the whole body through the pool, reporting progress; -1 as total when the length is
     * unknown.
     */
    protected byte[] getResponseData(HttpEntity entity) throws IOException, InterruptedException {
        if (entity == null) {
            return null;
        }
        InputStream instream = entity.getContent();
        if (instream == null) {
            return null;
        }
        // getContentLength is a long and is -1 when the server sent no length; that -1 is passed
        // on as the progress total.
        int contentLength = (int) entity.getContentLength();
        PoolingByteArrayOutputStream bytes = new PoolingByteArrayOutputStream(mPool, contentLength);
        byte[] tmp = mPool.getBuf(BUFFER_SIZE);
        try {
            int l, count = 0;
            // Checked for each chunk, so an interrupted task stops partway through the body; the
            // exception reaches the caller after the finally block has cleaned up.
            while ((l = instream.read(tmp)) != -1) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
                count += l;
                bytes.write(tmp, 0, l);
                // count is cumulative: a 10000-byte body whose reads fill the 4096-byte buffer
                // reports 4096, 8192, then 10000, each with a total of 10000.
                sendProgressMessage(count, contentLength);
            }
            return bytes.toByteArray();
        } finally {
            // Runs on success, failure and interruption alike, so the pooled buffer is always
            // given back.
            mPool.returnBuf(tmp);
            instream.close();
            bytes.close();
        }
    }

    private Message obtainMessage(int what, Object obj) {
        return Message.obtain(handler, what, obj);
    }

    private void sendMessage(Message msg) {
        if (handler == null) {
            // Without a Looper the callback runs at once on the calling thread.
            handleMessage(msg);
        } else {
            handler.sendMessage(msg);
        }
    }

    private void handleMessage(Message msg) {
        // Null for start, finish and retry; only the cases that carry values index into it, in the
        // order their send methods packed them.
        Object[] args = (Object[]) msg.obj;
        switch (msg.what) {
            case SUCCESS_MESSAGE:
                onSuccess((Integer) args[0], (Header[]) args[1], (byte[]) args[2]);
                break;
            case FAILURE_MESSAGE:
                onFailure((Integer) args[0], (Header[]) args[1], (byte[]) args[2], (Throwable) args[3]);
                break;
            case START_MESSAGE:
                onStart();
                break;
            case FINISH_MESSAGE:
                onFinish();
                break;
            case PROGRESS_MESSAGE:
                onProgress((Integer) args[0], (Integer) args[1]);
                break;
            case RETRY_MESSAGE:
                onRetry();
                break;
        }
    }
}
