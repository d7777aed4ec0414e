package com.selretro.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The backend's addresses and the app's fixed settings.
 */
public class C {
    private static final String API_HOST = "http://api.wallpaper-service.example";
    private static final String BANNER_ID = "ca-app-pub-0000000000000000/0000000000";

    public static final class DIR {
        /** The app's folder on external storage; each wallpaper keeps its files in a folder below it. */
        public static final String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "selretro";
    }

    /** Popular page of 20 items starting at skip. */
    public static String getHotUrl(Context context, int skip) {
        return getListUrl(context, "hot", skip);
    }

    /** Recent page of 20 items starting at skip. */
    public static String getNewUrl(Context context, int skip) {
        return getListUrl(context, "new", skip);
    }

    private static String getListUrl(Context context, String list, int skip) {
        // Example: skip 40 on the hot list asks for /v1/singleapk/hot?package=<this app's
        // package>&skip=40.
        return API_HOST + "/v1/singleapk/" + list + "?package=" + CommonUtil.getPkgName(context) + "&skip=" + skip;
    }

    public static String getBANNER_ID(Context context) {
        // The context is not used; every caller gets the same id.
        return BANNER_ID;
    }
}
