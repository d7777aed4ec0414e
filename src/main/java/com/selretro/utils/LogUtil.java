package com.selretro.utils;

import android.util.Log;

/**
 * Logs under the caller's class name (a String is itself the tag); without a message the calling
 * method's name is logged.
 */
public class LogUtil {

    /**
     * Each call builds a stack trace to find the method name, so it costs more than passing a
     * message.
     */
    public static void i(Object obj) {
        Log.i(tag(obj), caller());
    }

    public static void i(Object obj, String msg) {
        Log.i(tag(obj), msg);
    }

    public static void e(Object obj) {
        Log.e(tag(obj), caller());
    }

    public static void e(Object obj, String msg) {
        Log.e(tag(obj), msg);
    }

    public static void d(Object obj) {
        Log.d(tag(obj), caller());
    }

    public static void d(Object obj, String msg) {
        Log.d(tag(obj), msg);
    }

    private static String tag(Object obj) {
        // A String is the tag itself, so TAG constants pass through unchanged.
        if (obj instanceof String) {
            return (String) obj;
        }
        String name = obj.getClass().getName();
        // Example: com.selretro.utils.NetUtil gives NetUtil. A nested class keeps its $ part.
        return name.substring(name.lastIndexOf('.') + 1);
    }

    private static String caller() {
        // [0] is caller(), [1] the LogUtil method, [2] the code that logged.
        return new Throwable().getStackTrace()[2].getMethodName();
    }
}
