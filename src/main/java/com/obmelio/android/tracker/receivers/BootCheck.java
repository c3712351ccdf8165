/*
 * Sends TrackingService a CONNECTIVITY_RESUME_CHECK action whenever this receiver fires, using the
 * foreground-service start call on Android O and later.
 */
package com.obmelio.android.tracker.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.obmelio.android.tracker.GlobalApplication;
import com.obmelio.android.tracker.services.TrackingService;
import com.obmelio.core.logging.ILogger;

/**
 * Asks the TrackingService to check the tracker state when this receiver is triggered.
 */

public class BootCheck extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GlobalApplication app = GlobalApplication.get();
        ILogger logger = app.getLogger();
        logger.v("BootCheck", "Successfully triggered boot check.");

        // The intent is built on the application context from GlobalApplication rather than the
        // receiver's context.
        Intent serviceIntent = new Intent(app, TrackingService.class);
        serviceIntent.setAction("com.obmelio.android.tracker.constants.CONNECTIVITY_RESUME_CHECK");

        // From Android O a background app must use startForegroundService. The started service
        // then has to call startForeground within the platform's time limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            app.startForegroundService(serviceIntent);
        } else {
            app.startService(serviceIntent);
        }

    }

}
