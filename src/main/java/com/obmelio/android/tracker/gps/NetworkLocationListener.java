/*
 * Turns each network-provider location update into a TrackPoint and hands it to the shared raw
 * track-point collator, tagged as a NETWORK point. The Android location service calls these
 * methods. onLocationChanged builds the point, writes a debug line and submits it. Provider enable
 * and disable events are only logged, and status changes are ignored.
 */
package com.obmelio.android.tracker.gps;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.obmelio.core.TrackPoint;
import com.obmelio.core.logging.ILogger;

import java.util.Date;

public class NetworkLocationListener implements LocationListener {
    /**
     * Tag used only for the provider enable and disable messages; the location message passes its
     * own tag text.
     */
    final String _logTag = "Network Location Listener";
    private final IRawTrackpointCollator pointCollector;
    private final ILogger logger;

    public NetworkLocationListener(IRawTrackpointCollator pointCollector, ILogger logger)
    {
        this.pointCollector = pointCollector;
        this.logger = logger;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Altitude, accuracy, bearing and speed become null when the Location lacks them, so a
        // missing value is not passed on as zero.
        TrackPoint newLocation = new TrackPoint(
                location.getLatitude(),
                location.getLongitude(),
                location.hasAltitude() ? location.getAltitude() : null,
                location.hasAccuracy() ? location.getAccuracy() : null,
                location.hasBearing() ? location.getBearing() : null,
                location.hasSpeed() ? location.getSpeed() : null,
                // The point is stamped with the current time, not the location's own timestamp
                new Date());
        logger.d("Network Location Listener - processed",
                "Lat: " + newLocation.rawLatitude +
                        ", Long: " + newLocation.rawLongitude +
                        ", stamp: " + newLocation.time.toString() +
                        "(" + newLocation.time.getTime() + ")" +
                        ", acc: " + newLocation.accuracy +
                        ", bearing: " + newLocation.bearing +
                        ", speed: " + newLocation.speed);
        // The NETWORK tag travels with the point, so the collator receives the point's source
        // along with it.
        this.pointCollector.submitRawTrackpoint(new ProvidedTrackPoint(newLocation, ProviderType.NETWORK));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
        logger.d(_logTag, "Monitor Network Location - Provider Enabled");
    }

    @Override
    public void onProviderDisabled(String provider) {
        logger.d(_logTag, "Monitor Network Location - Provider Disabled");
    }

}
