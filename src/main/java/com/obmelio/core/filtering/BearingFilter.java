/*
 * Decides whether a new trackpoint adds anything in heading or position over the previous one. A
 * point is discarded when its movement bearing stays within the profile's direction-change
 * threshold of the old bearing. It is also discarded when it lies closer to the old point than the
 * new point's accuracy radius, or 15 m if it has no accuracy. Only a point that passes both tests
 * is kept, and only then is the tracking interval unweighted.
 */
package com.obmelio.core.filtering;

import com.obmelio.core.ITrackingInterval;
import com.obmelio.core.TrackPoint;
import com.obmelio.core.logging.ILogger;
import com.obmelio.core.settings.SettingsProfile;

/**
 * Discards trackpoints that are not significant in context of bearing
 */
public class BearingFilter implements ITrackpointFilter {
    private final ILogger logger;

    public BearingFilter(ILogger logger) {
        this.logger = logger;
    }

    @Override
    public boolean shouldDiscardTrackpoint(TrackPoint newPoint, TrackPoint oldPoint, SettingsProfile profile, ITrackingInterval interval) {
        boolean remove = false;

        // Without an old bearing there is nothing to compare, so the point is kept and the
        // interval is left untouched.
        if (oldPoint.hasBearing) {
            // Uses the new point's own bearing when it has one. Otherwise it uses the bearing from
            // the old point to the new one, as computed by relativeBearing.
            float movementBearing = newPoint.hasBearing ? newPoint.bearing : (float) oldPoint.relativeBearing(newPoint);
            // The second test handles crossing north either way, e.g. old 2 and new 355, or old 355
            // and new 2, gives ||355 - 2| - 360| = 7.
            boolean isSameBearing = Math.abs(movementBearing - oldPoint.bearing) < profile.getTrackerDirectionChange()
                    || Math.abs(Math.abs(movementBearing - oldPoint.bearing) - 360) < profile.getTrackerDirectionChange();
            // Example: with accuracy 8 a 6 m move counts as the same position, and with no
            // accuracy the limit is 15 m.
            boolean isSamePosition = newPoint.distance(oldPoint) < (newPoint.hasAccuracy ? newPoint.accuracy : 15);
            float minDistance = newPoint.hasAccuracy ? newPoint.accuracy : 15;

            logger.v("BearingFilter", "Trackpoint " + (isSameBearing ? "did not change " : "changed ") +
                    "bearing enough, (old bearing: " + oldPoint.bearing + ", new bearing: " + movementBearing + ")");

            logger.v("BearingFilter", "Trackpoint " + (isSamePosition ? "did not move " : "moved ") +
                    "far enough to be significant (" + ((double)Math.round(newPoint.distance(oldPoint)*10))/10 +
                    "m vs. " + minDistance + "m accuracy)");

            // Either test alone discards the point, so a long move in an unchanged direction is
            // still dropped.
            remove = isSameBearing || isSamePosition;

            if (!remove) {
                interval.unweightInterval();
            }
        }

        return remove;
    }
}
