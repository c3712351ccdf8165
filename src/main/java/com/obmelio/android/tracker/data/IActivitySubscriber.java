package com.obmelio.android.tracker.data;

/**
 * ActivityTrackingInterval stores the value and uses it only on its next interval computation.
 */
public interface IActivitySubscriber {
    /**
     * Reports a new activity to be used, given as a DetectedActivity type.
     */
    void activityUpdated(int newActivity);
}
