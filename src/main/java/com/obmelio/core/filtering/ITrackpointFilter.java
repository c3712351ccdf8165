package com.obmelio.core.filtering;

import com.obmelio.core.ITrackingInterval;
import com.obmelio.core.TrackPoint;
import com.obmelio.core.settings.SettingsProfile;

/**
 * Implemented by filters capable of removing trackpoints. It's up to filters to tell the tracking interval how
 * important a trackpoint is (weight).
 */
public interface ITrackpointFilter {
    /**
     * Returns true to drop newPoint. The filters here change the interval weight only when they
     * keep the point.
     */
    boolean shouldDiscardTrackpoint(TrackPoint newPoint, TrackPoint oldPoint, SettingsProfile profile, ITrackingInterval interval);
}
