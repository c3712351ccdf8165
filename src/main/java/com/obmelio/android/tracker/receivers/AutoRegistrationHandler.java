/*
 * Passes the "referrer" extra of an incoming broadcast on to AutoRegistrationService, as the
 * AUTOREGISTER_TOKEN extra of an AUTOREGISTER_TRACKER intent.
 */
package com.obmelio.android.tracker.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obmelio.android.tracker.services.AutoRegistrationService;

public class AutoRegistrationHandler extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Get the intent data
        final String referrer = intent.getStringExtra("referrer");
        Log.d("AutoRegistrationHandler", "Received referrer intent from Play Store");

        Intent serviceIntent = new Intent(context, AutoRegistrationService.class);
        serviceIntent.setAction("com.obmelio.android.tracker.action.AUTOREGISTER_TRACKER");
        // The referrer is forwarded without checking it, so a missing extra reaches the service as
        // a null token.
        serviceIntent.putExtra("AUTOREGISTER_TOKEN", referrer);
        context.startService(serviceIntent);
    }
}
