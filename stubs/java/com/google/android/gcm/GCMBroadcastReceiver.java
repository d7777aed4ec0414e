// Stand-in for Google's GCM client GCMBroadcastReceiver: passes GCM intents on to the app's
// GCMIntentService. Not the real library.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClassName(context, GCMRegistrar.serviceName(context));
        // No wake lock is taken, unlike the library's receiver.
        context.startService(service);
    }
}
