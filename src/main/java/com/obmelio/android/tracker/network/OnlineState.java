package com.obmelio.android.tracker.network;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.obmelio.android.tracker.services.TrackingService;

/**
 * Manages notifying the {@link TrackingService} about changes in
 * online/offline state.
 */
public class OnlineState {
    private static final String logTag = "OnlineState";

    /**
     * Maps a connectivity change to a DEVICE_ONLINE or DEVICE_OFFLINE start command for
     * TrackingService. Null info counts as offline. Other network types send nothing, and so do
     * states other than connected or disconnected, such as connecting.
     */
    public static void broadcast(Context c, NetworkInfo info) {
        // Determine which connection type is detected, if any,
        // but only care about Mobile and WIFI connections.

        // Case 1: No network info is available.
        //
        // ACTION: Notify the tracking service that the device is offline.
        //
        if(info == null) {
            Log.v(logTag, "Notifying framework that DEVICE_OFFLINE");
            Intent intent = new Intent(c, TrackingService.class);
            intent.setAction("com.obmelio.android.tracker.action.DEVICE_OFFLINE");
            // startService delivers the action as an intent, and it creates the service first if
            // it is not running.
            c.startService(intent);
        }

        // Case 2: An event came through for the mobile network.
        //
        // ACTION: Transition the service to DeviceOnline or DeviceOffline as needed.
        //
        else if(info.getType() == ConnectivityManager.TYPE_MOBILE) {
            // This compares the NetworkInfo.State enum name in lower case, so CONNECTED matches
            // and DISCONNECTING falls through.
            if(info.getState().name().toLowerCase().equals("connected")) {
                Log.v(logTag, "Notifying framework that DEVICE_ONLINE");
                Intent intent = new Intent(c, TrackingService.class);
                intent.setAction("com.obmelio.android.tracker.action.DEVICE_ONLINE");
                c.startService(intent);
            } else if(info.getState().name().toLowerCase().equals("disconnected")) {
                // Mobile phone network was shut down, so put device into DEVICE_OFFLINE.
                //
                Log.v(logTag, "Notifying framework that DEVICE_OFFLINE");
                Intent intent = new Intent(c, TrackingService.class);
                intent.setAction("com.obmelio.android.tracker.action.DEVICE_OFFLINE");
                c.startService(intent);
            }
        }

        // Case 3: Wifi received an online/disconnect event -- so same as above.
        //
        // ACTION: Transition the service to DeviceOnline or DeviceOffline as needed.
        // 
        else if(info.getType() == ConnectivityManager.TYPE_WIFI) {
            // Each network type is reported on its own. Losing wifi sends DEVICE_OFFLINE even
            // while mobile is still connected.
            if(info.getState().name().toLowerCase().equals("connected")) {
                Log.v(logTag, "Notifying framework that DEVICE_ONLINE");
                Intent intent = new Intent(c, TrackingService.class);
                intent.setAction("com.obmelio.android.tracker.action.DEVICE_ONLINE");
                c.startService(intent);
            } else if(info.getState().name().toLowerCase().equals("disconnected")) {
                // Wifi was shut down, so put device into DEVICE_OFFLINE.
                //
                Log.v(logTag, "Notifying framework that DEVICE_OFFLINE");
                Intent intent = new Intent(c, TrackingService.class);
                intent.setAction("com.obmelio.android.tracker.action.DEVICE_OFFLINE");
                c.startService(intent);
            }
        }
    }
}
