/*
 * Passes connectivity-change broadcasts to OnlineState.broadcast with the NetworkInfo extra they
 * carry. Intents with no action, an empty action or no extras are ignored.
 */
package com.obmelio.android.tracker.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.obmelio.android.tracker.network.OnlineState;

public class ConnectivityHandler extends BroadcastReceiver {
    private final String logTag = "ConnectivityHandler";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Bundle bundle = intent.getExtras();

        if (action == null || action.isEmpty()) {
            return;
        }

        // With no extras there is no NetworkInfo to read, so the change is not broadcast at all.
        if (bundle == null) {
            return;
        }

        if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            // Bundle.get returns null when EXTRA_NETWORK_INFO is absent, so OnlineState.broadcast
            // can receive a null netInfo.
            NetworkInfo netInfo   = (NetworkInfo) bundle.get(ConnectivityManager.EXTRA_NETWORK_INFO);
            Log.v(logTag, "Connection handler detected connectivity change.");
            OnlineState.broadcast(context, netInfo);
        }
    }
}
