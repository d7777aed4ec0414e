// Stand-in for Google's GCM client GCMBaseIntentService: turns REGISTRATION and RECEIVE intents
// into the app's callbacks. Not the real library.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Routes each intent by action: REGISTRATION stores or clears the id in GCMRegistrar's preferences
 * before calling onRegistered or onUnregistered, and RECEIVE goes to onDeletedMessages or
 * onMessage by message type. Unlike the library's service, this one holds no wake lock and handles
 * no retry intents.
 */
public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + (senderIds == null ? "" : String.join(",", senderIds)));
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected void onDeletedMessages(Context context, int total) {
    }

    // true asks for a retry; this stand-in never retries.
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Context context = this;
        String action = intent.getAction();
        if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
            handleRegistration(context, intent);
        } else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
            String type = intent.getStringExtra(GCMRegistrar.EXTRA_MESSAGE_TYPE);
            if (GCMRegistrar.VALUE_DELETED_MESSAGES.equals(type)) {
                onDeletedMessages(context, totalDeleted(intent));
            } else {
                onMessage(context, intent);
            }
        }
    }

    private void handleRegistration(Context context, Intent intent) {
        String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
        String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
        if (regId != null) {
            GCMRegistrar.setRegistrationId(context, regId);
            onRegistered(context, regId);
        } else if (intent.hasExtra(GCMRegistrar.EXTRA_UNREGISTERED)) {
            // Server flag is left to the app.
            String oldId = GCMRegistrar.clearRegistrationId(context);
            onUnregistered(context, oldId);
        } else if (error != null) {
            if (GCMRegistrar.ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
                // No retry here; an app that declines the retry gets onError.
                if (!onRecoverableError(context, error)) {
                    onError(context, error);
                }
            } else {
                onError(context, error);
            }
        }
    }

    // "total_deleted" as an int (GCM sends it as a string); 0 if missing or bad.
    private static int totalDeleted(Intent intent) {
        Bundle extras = intent.getExtras();
        Object value = extras == null ? null : extras.get(GCMRegistrar.EXTRA_TOTAL_DELETED);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value != null) {
            try {
                return Integer.parseInt(value.toString().trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }
}
