/*
 * Discards a trackpoint that arrives sooner after the previous one than the tracking interval
 * currently reports. When a point is kept, the interval is re-weighted from the profile's tracker
 * interval.
 */
package com.obmelio.core.filtering;

import com.obmelio.core.ITrackingInterval;
import com.obmelio.core.TrackPoint;
import com.obmelio.core.logging.ILogger;
import com.obmelio.core.settings.SettingsProfile;

/**
 * Discards trackpoints that are not significant in context of time
 */
public class TimeFilter implements ITrackpointFilter {

    private final ILogger logger;

    public TimeFilter(ILogger logger) {
        this.logger = logger;
    }

    @Override
    public boolean shouldDiscardTrackpoint(TrackPoint newPoint, TrackPoint oldPoint, SettingsProfile profile, ITrackingInterval interval) {
        boolean remove = false;

        // If either point has no time, the point is kept and the interval is not re-weighted.
        if (newPoint.time != null && oldPoint.time != null) {
            // Difference of Date.getTime values, so it is in milliseconds and is negative if the
            // new point is older.
            long elapsed = newPoint.time.getTime() - oldPoint.time.getTime();

            logger.v("TimeFilter", "Elapsed: " + (elapsed/1000) + "s, Interval: " + interval.getInterval() + "s");

            remove = elapsed < interval.getInterval();

            if (!remove) {

                // The profile value is scaled by 1000 before it is passed on, so a profile value
                // of 30 is passed as 30000.
                interval.weightInterval(profile.getTrackerInterval() * 1000);
            }
        }

        return remove;
    }
}
