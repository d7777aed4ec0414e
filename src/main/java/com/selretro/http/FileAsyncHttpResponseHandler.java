package com.selretro.http;

import android.content.Context;

import com.android.volley.toolbox.PoolingByteArrayOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * Used to write received HTTP responses directly into a file
 */
public abstract class FileAsyncHttpResponseHandler extends AsyncHttpResponseHandler {

    private static final String LOG_TAG = "FileAsyncHttpResponseHandler";

    private File mFile;

    /**
     * Obtains new FileAsyncHttpResponseHandler and stores in internal variable
     * reference to passed File
     * 
     * @param file File to be used for file download
     */
    public FileAsyncHttpResponseHandler(File file) {
        // Only checked when assertions are enabled; otherwise a null file fails later.
        assert (file != null);
        mFile = file;
    }

    /**
     * Creates new instance storing data in the file at the given path
     * 
     * @param context Context, not used
     * @param key path of the target file
     */
    public FileAsyncHttpResponseHandler(Context context, String key) {
        // The context argument is ignored.
        this(new File(key));
    }

    public FileAsyncHttpResponseHandler(Context context, File file) {
        this(file);
    }

    /**
     * Attempts to delete file with stored downloaded data
     * 
     * @return true if deletion was successful
     */
    public boolean deleteTargetFile() {
        // Returns false if the file is missing or cannot be deleted.
        return getTargetFile() != null && getTargetFile().delete();
    }

    /**
     * Retrieves File object in which is stored downloaded data
     * 
     * @return File object in which is stored downloaded data
     */
    protected File getTargetFile() {
        assert (mFile != null);
        return mFile;
    }

    /**
     * Method must be overriden in user implementation. Method is called, when
     * download fails. Returned throwable is not null, if there is any
     * 
     * @param statusCode http statusCode, if response has been received
     * @param headers headers from HTTP response
     * @param error throwable returned by thrown exception
     * @param file Reference to File with stored data so far
     */
    public abstract void onFailure(int statusCode, Header[] headers, Throwable error, File file);

    /**
     * Method must be overriden in user implementation. Method is called, when
     * download succeeds.
     * 
     * @param statusCode http statusCode, if response has been received
     * @param headers headers from HTTP response
     * @param file Reference to File with downloaded data
     */
    public abstract void onSuccess(int statusCode, Header[] headers, File file);

    /**
     * Method overriden by internal implementation, helpful for storing incoming
     * data to file safely.
     * 
     * @param statusCode http statusCode, if response has been received
     * @param headers headers from HTTP response
     * @param responseBytes responseBody received (if any)
     * @param e throwable returned by thrown exception if any
     */
    @Override
    public final void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable e) {
        // The response body is dropped; subclasses receive the target file instead.
        onFailure(statusCode, headers, e, getTargetFile());
    }

    /**
     * Method overriden by internal implementation, helpful for storing incoming
     * data to file safely.
     * 
     * @param statusCode http statusCode, of received response
     * @param headers headers from HTTP response
     * @param responseBytes responseBody received (if any)
     */
    @Override
    public final void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
        onSuccess(statusCode, headers, getTargetFile());
    }

    /**
     * Method overriden by internal implementation, saves received HTTP response
     * directly to file
     * 
     * @param entity HttpEntity contains response body and headers
     * @throws IOException thrown, when streams cannot be read and/or written
     */
    @Override
    protected byte[] getResponseData(HttpEntity entity) throws IOException, InterruptedException {
        // Writes the body to "<target>_temp" and renames it to the target only after a complete,
        // non-empty read, so a partial download never replaces the target.
        if (entity != null) {
            // getContentLength is -1 when the length is unknown, and that value is passed on as
            // the initial size. This buffer is never written to.
            PoolingByteArrayOutputStream bytes = new PoolingByteArrayOutputStream(mPool,
                    (int) entity.getContentLength());
            byte[] tmp = null;
            InputStream instream = entity.getContent();
            FileOutputStream buffer = null;
            long contentLength = entity.getContentLength();

            // Example: a target of "/sdcard/a.zip" uses "/sdcard/a.zip_temp".
            File temp = new File(String.format("%s%s", getTargetFile().getPath(), "_temp"));
            if (temp.exists()) {
                temp.delete();
            }

            boolean completeDown = false;

            buffer = new FileOutputStream(temp);
            // With a null content stream the opened temp stream is never closed, and the empty
            // temp file is left on disk.
            if (instream != null) {
                try {
                    tmp = mPool.getBuf(1024);
                    int l, count = 0;
                    while ((l = instream.read(tmp)) != -1) {
                        // stop writing if request has been cancelled
                        if (Thread.currentThread().isInterrupted()) {
                            // Closes the streams before throwing. The finally block closes them
                            // again and deletes the partial temp file.
                            bytes.close();
                            buffer.flush();
                            buffer.close();
                            throw new InterruptedException();
                        }
                        count += l;
                        buffer.write(tmp, 0, l);
                        // The total is -1 when the server sent no length.
                        sendProgressMessage(count, (int) contentLength);
                    }
                    completeDown = true;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                } finally {
                    try {
                        if (completeDown && temp.length() > 0) {
                            // The result of renameTo is ignored. On failure the temp file stays
                            // and the target is unchanged.
                            temp.renameTo(getTargetFile());
                        } else {
                            temp.delete();
                        }

                        mPool.returnBuf(tmp);
                        if (bytes != null) {
                            bytes.close();
                        }
                        if (buffer != null) {
                            buffer.flush();
                            buffer.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Always null, because the data is on disk rather than in memory.
        return null;
    }
}
