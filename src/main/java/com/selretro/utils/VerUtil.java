package com.selretro.utils;

import android.os.Build;

public class VerUtil {

    /** True when the device's SDK is at least sdkInt. */
    public static boolean sdkSupport(int sdkInt) {
        // Equal counts as supported, so sdkSupport(21) is true on SDK 21 itself.
        return Build.VERSION.SDK_INT >= sdkInt;
    }
}
