// Stand-in for Google's GCM client GCMRegistrar: plays Google's part locally by handing the app's
// own GCMIntentService a made-up registration id. Not the real library.
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {

    static final String PREFERENCES = "com.google.android.gcm";
    static final String PROPERTY_REG_ID = "regId";
    static final String PROPERTY_ON_SERVER = "onServer";

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";
    static final String EXTRA_MESSAGE_TYPE = "message_type";
    static final String EXTRA_TOTAL_DELETED = "total_deleted";
    static final String VALUE_DELETED_MESSAGES = "deleted_messages";
    static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    private GCMRegistrar() {
    }

    // Nothing to check on this host.
    public static void checkDevice(Context context) {
    }

    // Only checks that the app declares its GCMIntentService.
    public static void checkManifest(Context context) {
        String name = serviceName(context);
        try {
            context.getPackageManager().getServiceInfo(new ComponentName(context, name), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Service not declared in the manifest: " + name);
        }
    }

    // "" until registered.
    public static String getRegistrationId(Context context) {
        // No app version check; the library returns "" after an app update.
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    // Makes a new id and hands it to the app's service, as Google's service would.
    public static void register(Context context, String... senderIds) {
        Intent intent = serviceIntent(context);
        // senderIds are ignored; the library throws IllegalArgumentException when none are given.
        intent.putExtra(EXTRA_REGISTRATION_ID, "stub-" + UUID.randomUUID());
        context.startService(intent);
    }

    public static void unregister(Context context) {
        Intent intent = serviceIntent(context);
        intent.putExtra(EXTRA_UNREGISTERED, context.getPackageName());
        context.startService(intent);
    }

    public static boolean isRegisteredOnServer(Context context) {
        // Never lapses, unlike the library's flag, which expires after a set time.
        return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    // Nothing to release.
    public static void onDestroy(Context context) {
    }

    // Stores the id and returns the previous one ("" if none). Used by GCMBaseIntentService.
    static String setRegistrationId(Context context, String regId) {
        String old = getRegistrationId(context);
        prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
        return old;
    }

    static String clearRegistrationId(Context context) {
        return setRegistrationId(context, "");
    }

    static String serviceName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }

    private static Intent serviceIntent(Context context) {
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.setClassName(context, serviceName(context));
        return intent;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
