package com.obmelio.core.filtering;

import com.obmelio.core.ITrackingInterval;
import com.obmelio.core.TrackPoint;
import com.obmelio.core.logging.ILogger;
import com.obmelio.core.settings.SettingsProfile;

/**
 * Discards trackpoints that are not significant in context of movement. It also discards points whose implied
 * velocity is negative or above 45 m/s.
 */
public class DistanceAndVelocityFilter implements ITrackpointFilter {
    private final ILogger logger;

    public DistanceAndVelocityFilter(ILogger logger) {
        this.logger = logger;
    }

    @Override
    public boolean shouldDiscardTrackpoint(TrackPoint newPoint, TrackPoint oldPoint, SettingsProfile profile, ITrackingInterval interval) {
        double distance = oldPoint.distance(newPoint);
        // Elapsed time in seconds, fractions kept. Points with the same time divide by 0, giving
        // Infinity (over 45, so discarded), or NaN when the distance is also 0.
        double timeDiffInSeconds = (newPoint.time.getTime() - oldPoint.time.getTime()) / 1000d;
        double velocity = distance / timeDiffInSeconds;

        logger.v("DistanceAndVelocityFilter", "Moved " + distance + "m at " + velocity + "m/s");

        // Negative velocity means newPoint is timestamped before oldPoint.
        boolean remove = distance < profile.getTrackerDistance() || velocity < 0 || velocity > 45;

        if (!remove) {
            interval.unweightInterval();
        }

        return remove;
    }
}
