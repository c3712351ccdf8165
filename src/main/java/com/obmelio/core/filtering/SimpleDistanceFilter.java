/*
 * Discards a trackpoint that lies closer to the previous one than the profile's tracker distance.
 * A kept point unweights the tracking interval.
 */
package com.obmelio.core.filtering;

import com.obmelio.core.ITrackingInterval;
import com.obmelio.core.TrackPoint;
import com.obmelio.core.settings.SettingsProfile;

public class SimpleDistanceFilter implements ITrackpointFilter {
    @Override
    public boolean shouldDiscardTrackpoint(TrackPoint newPoint, TrackPoint oldPoint, SettingsProfile profile, ITrackingInterval interval) {
        // The comparison is strict, so a point exactly at the tracker distance is kept.
        boolean remove = oldPoint.distance(newPoint) < profile.getTrackerDistance();

        if (!remove) {
            interval.unweightInterval();
        }

        return remove;
    }
}
