/*
 * Turns each GPS fix delivered by the location manager into a TrackPoint, logs it, and hands it to
 * the collator tagged as a GPS point. Altitude, accuracy, bearing and speed become null when the
 * fix lacks them. Provider enable and disable events are only logged, and status changes are
 * ignored.
 */
package com.obmelio.android.tracker.gps;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.obmelio.core.TrackPoint;
import com.obmelio.core.logging.ILogger;

import java.util.Date;

/**
 * A GPS location listener that submits each fix to the collator.
 * This class implements LocationListener.
 */
public class GpsLocationListener implements LocationListener {
    private final ILogger logger;

    final String _logTag = "GPS Location Listener";

    private final IRawTrackpointCollator pointCollector;

    public GpsLocationListener(IRawTrackpointCollator trackpointCollector, ILogger loggingImplementation) {
        this.pointCollector = trackpointCollector;
        this.logger = loggingImplementation;
    }

    @Override
    public void onLocationChanged(Location location) {
        TrackPoint canonTrackPoint = new TrackPoint(
            location.getLatitude(),
            location.getLongitude(),
            location.hasAltitude() ? Double.valueOf(location.getAltitude()) : null,
            location.hasAccuracy() ? Float.valueOf(location.getAccuracy()) : null,
            location.hasBearing() ? Float.valueOf(location.getBearing()) : null,
            location.hasSpeed() ? Float.valueOf(location.getSpeed()) : null,
            new Date() // time the fix was received, not the reported GPS time
        );

        logger.d(_logTag + " - processed", "Lat: " + canonTrackPoint.rawLatitude +
            ", Long: " + canonTrackPoint.rawLongitude +
            ", stamp: " + canonTrackPoint.time.toString() + "(" + canonTrackPoint.time.getTime() + ")" +
            ", acc: " + canonTrackPoint.accuracy +
            ", bearing: " + canonTrackPoint.bearing +
            ", speed: " + canonTrackPoint.speed);

        // Both clocks are logged because the point carries the receipt time, so any gap between
        // the fix's own time and the device clock shows up only here.
        logger.v(_logTag, "Reported GPS time: " + location.getTime());
        logger.v(_logTag, "Reported system time: " + System.currentTimeMillis());

        // Submission queues the point and reports a GPS fix; the collator's timer later decides
        // whether the point reaches the tracker.
        pointCollector.submitRawTrackpoint(new ProvidedTrackPoint(canonTrackPoint, ProviderType.GPS));
    }

    @Override
    public void onProviderDisabled(String provider) {
        logger.d(_logTag, "Monitor GPS Location - Provider Disabled");
    }

    @Override
    public void onProviderEnabled(String provider) {
        logger.d(_logTag, "Monitor GPS Location - Provider Enabled");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
