/*
 * Small helpers around the app's package name, the market app's details pages and checks for
 * installed packages. Every market link goes through one opener, which starts a VIEW intent and
 * logs instead of throwing when nothing can open it.
 */
package com.selretro.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class CommonUtil {
    private static final String MARKET_DETAILS = "market://details?id=";

    public static String getPkgName(Context context) {
        return context.getPackageName();
    }

    /** The last part of the package name, e.g. "haohuashoubiao". */
    public static String getPkgNameEnd(Context context) {
        String pkgName = getPkgName(context);
        // With no dot, lastIndexOf gives -1, so the whole name is returned.
        return pkgName.substring(pkgName.lastIndexOf('.') + 1);
    }

    public static void gotoMarket(Context context, String pkgName) {
        openMarket(context, MARKET_DETAILS + pkgName);
    }

    /** The market page of pkgName, telling it which app the user came from. */
    public static void gotoMarketAd(Context context, String pkgName, String fromPkgName) {
        // %3D is an encoded "=", so the market sees referrer as one parameter holding
        // utm_source=fromPkgName.
        openMarket(context, MARKET_DETAILS + pkgName + "&referrer=utm_source%3D" + fromPkgName);
    }

    /** The market page of the ultimate edition of pkgName. */
    public static void gotoMarketUltimate(Context context, String pkgName) {
        gotoMarket(context, pkgName + ".ultimate");
    }

    private static void openMarket(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Needed because context may be an Application or Service, which cannot start an activity
        // without a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtil.e(CommonUtil.class.getSimpleName(), "no market app for " + uri);
        }
    }

    public static boolean isApkExist(Context context, String pkgName) {
        try {
            // Flags 0 asks for no extra details; only whether the lookup succeeds matters.
            context.getPackageManager().getPackageInfo(pkgName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
