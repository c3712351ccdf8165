/*
 * Receives the BatteryStatus that BatteryLevelHandler sends under "state" and logs its level from
 * the main thread. Intents without that extra are ignored.
 */
package com.obmelio.android.tracker.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.obmelio.android.tracker.data.BatteryStatus;

public class BatteryUpdateService extends IntentService {
    Handler mainThreadHandler = null;

    public BatteryUpdateService() {
        super("BatteryUpdateService");
        // Built on the main thread along with the service, so posts from onHandleIntent run on the
        // main looper.
        mainThreadHandler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final BatteryStatus batteryStatus= intent.getParcelableExtra("state");

        if(getApplicationContext() == null) {
            return;
        }

        // A missing or wrong-typed "state" extra yields null, and nothing is logged.
        if(batteryStatus == null) {
            return;
        }

        // Only the logging is posted; the worker thread returns straight away, and the Runnable
        // keeps its own reference to batteryStatus.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d("BatteryUpdateService","Battery is at: " + batteryStatus.level + "%");
            }
        });
    }
}
