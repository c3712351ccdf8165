/*
 * Turns hardware broadcasts into TrackingService commands. An airplane-mode change asks for an
 * upload recheck. Charger connect and disconnect become CHARGING_START and CHARGING_STOP. A
 * location-provider change becomes GPS_ONLINE or GPS_OFFLINE, depending on whether the GPS
 * provider is enabled at that moment. The checks form a single else-if chain, so each broadcast
 * sends at most one command, and unknown actions send none.
 */
package com.obmelio.android.tracker.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.obmelio.android.tracker.GlobalApplication;
import com.obmelio.android.tracker.services.TrackingService;
import com.obmelio.core.logging.ILogger;

/**
 * Transmits information regarding hardware events to the TrackingService class.
 */
public class HardwareMonitorHandler extends BroadcastReceiver {
    private final String logTag = "HardwareMonitorHandler";

    @Override
    public void onReceive(Context context, Intent intent) {
        GlobalApplication app = GlobalApplication.get();
        // Without the application object there is no logger, so the broadcast is dropped before
        // anything is sent.
        if(app == null) {
            return;
        }
        ILogger logger = app.getLogger();

        String action = intent.getAction();

        // A null or empty action can match no branch below, so the method returns early.
        if (action == null || action.isEmpty()) {
            return;
        }

        // Check for airplane mode events.
        if( action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED) ) {
            // Note, actual status is returned from intent.getBooleanExtra("state");
            // where false = off and true = on.
            logger.v(logTag, "Airplane mode switched: "+ ((intent.getBooleanExtra("state",false)) ? "on" : "off") );

            // Ask the service to recheck whether it can upload.
            Intent serviceIntent = new Intent(context,TrackingService.class);
            // The airplane-mode state is only logged; the service gets the same RECHECK_UPLOAD
            // action whether the mode turned on or off.
            serviceIntent.setAction("com.obmelio.android.tracker.action.RECHECK_UPLOAD");
            context.startService(serviceIntent);
        }

        // Now we check for power cord state updates
        else if(action.equals(Intent.ACTION_POWER_CONNECTED)) {
            logger.v(logTag, "Device plugged in to charge");

            Intent serviceIntent = new Intent(context,TrackingService.class);
            // Charging start and stop are separate actions, so the service learns the direction of
            // the change from the action alone.
            serviceIntent.setAction("com.obmelio.android.tracker.action.CHARGING_START");
            context.startService(serviceIntent);
        }

        else if(action.equals(Intent.ACTION_POWER_DISCONNECTED)){
            logger.v(logTag, "Device removed from charger");
            Intent serviceIntent = new Intent(context,TrackingService.class);
            serviceIntent.setAction("com.obmelio.android.tracker.action.CHARGING_STOP");
            context.startService(serviceIntent);
        }

        // And again to check for location services
        else if(action.equals("android.location.PROVIDERS_CHANGED")){
            logger.v(logTag, "Location provider has changed.");
            // The provider-change broadcast does not say which provider changed, so the GPS state
            // is queried directly from LocationManager.
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean gpsIsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            Intent serviceIntent = new Intent(context,TrackingService.class);

            // Any provider change, network location included, leads to a GPS_ONLINE or GPS_OFFLINE
            // command based on the GPS provider alone.
            if(gpsIsEnabled) {
                serviceIntent.setAction("com.obmelio.android.tracker.action.GPS_ONLINE");
            } else {
                serviceIntent.setAction("com.obmelio.android.tracker.action.GPS_OFFLINE");
            }

            // Exactly one intent is sent, with whichever action was chosen above.
            context.startService(serviceIntent);
        }
    }
}
