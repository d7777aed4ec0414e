/*
 * Checks connectivity and downloads a URL's body into memory over a blocking HttpURLConnection. It
 * must not run on the main thread, and failures come back as null rather than as exceptions.
 */
package com.selretro.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetUtil {
    private static final int TIMEOUT = 10 * 1000;

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, for example in airplane mode.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Blocking GET; the body's bytes, or null when the request fails or the status is not 200.
     */
    public static byte[] downloadFile(Context context, String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // getResponseCode sends the request and waits for the status; anything but 200, such
            // as 404 or 206, gives null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int l;
            while ((l = in.read(buf)) != -1) {
                out.write(buf, 0, l);
            }
            in.close();
            // The whole body is held in memory, so a large file costs as much heap.
            return out.toByteArray();
        } catch (IOException e) {
            LogUtil.e(NetUtil.class.getSimpleName(), "download failed: " + url + " " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
