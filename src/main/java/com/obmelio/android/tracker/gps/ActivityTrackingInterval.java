package com.obmelio.android.tracker.gps;

import com.google.android.gms.location.DetectedActivity;
import com.obmelio.android.tracker.data.IActivitySubscriber;
import com.obmelio.core.ILocationMonitorConfigurer;
import com.obmelio.core.ITrackingInterval;
import com.obmelio.core.logging.ILogger;

/**
 * Class that is a ITrackingInterval implementation that changes interval timings based on the user's detected activity.
 * This class is a subscriber that allows information concerning user activity to be received.
 */
public class ActivityTrackingInterval implements ITrackingInterval, IActivitySubscriber {
    private final ILogger logger;
    private ILocationMonitorConfigurer configurer;
    private final String logTag = this.getClass().getSimpleName();
    /**
     * This is the floor for every value getInterval returns, in milliseconds. It is above the
     * default maxInterval of 2000.
     */
    private final int minInterval = 3000;
    private int currentActivity;
    private String friendlyActivityName;
    private int maxInterval;

    public ActivityTrackingInterval(ILogger logger) {
        this.logger = logger;

        currentActivity = DetectedActivity.STILL;
        friendlyActivityName = "STILL";
        // With this default every activity yields the 3000 ms floor, because 2000 / 1000 / 1 *
        // 1000 = 2000 is below it.
        maxInterval = 2000;
    }

    public int getInterval() {
        // The weighted interval is divided by a factor that depends on the current activity.
        switch (currentActivity) {
            case DetectedActivity.IN_VEHICLE:
                friendlyActivityName = "IN_VEHICLE";
                return getSafeInterval(5);
            case DetectedActivity.ON_BICYCLE:
                friendlyActivityName = "ON_BICYCLE";
                return getSafeInterval(3);
            case DetectedActivity.ON_FOOT:
                friendlyActivityName = "ON_FOOT";
                return getSafeInterval(1);
            case DetectedActivity.WALKING:
                friendlyActivityName = "WALKING";
                return getSafeInterval(1);
            case DetectedActivity.STILL:
                friendlyActivityName = "STILL";
                return getSafeInterval(1);
            case DetectedActivity.RUNNING:
                friendlyActivityName = "RUNNING";
                return getSafeInterval(2);
            case DetectedActivity.UNKNOWN:
            default:
                friendlyActivityName = "UNSURE";
                return getSafeInterval(1);
        }
    }

    /**
     * Gets an interval in whole seconds that never goes below the minimum.
     */
    private int getSafeInterval(int divisor) {
        // Integer division truncates to whole seconds before dividing. For example, 17500 ms with
        // divisor 5 gives 17 / 5 = 3, so 3000 ms. Zero or negative inputs fall to the floor.
        int newInterval = (maxInterval / 1000) / divisor * 1000;

        if(newInterval < minInterval) return minInterval;
        else return newInterval;
    }

    /**
     * Weights the interval using external input and applies the resulting interval to the configurer.
     */
    public void weightInterval(int weightedInterval) {
        maxInterval = weightedInterval;
        trySetConfigurer();
        // The name matches the activity only if trySetConfigurer reached getInterval. With no
        // configurer it keeps the last computed name.
        logger.v(logTag, "Weighting interval as " + friendlyActivityName);
    }

    public void unweightInterval() {
        logger.v(logTag, "Unweighting interval as " + friendlyActivityName);
        trySetConfigurer();
    }

    public void resetInterval() {
        // The configurer is not notified here. The value applies at the next weight or unweight
        // call.
        maxInterval = 2000;
    }

    public void handleLocationMonitorConfigurer(ILocationMonitorConfigurer listenerIntervalConfigurer) {
        // A null argument is ignored, so any earlier configurer is kept.
        if(listenerIntervalConfigurer != null) {
            this.configurer = listenerIntervalConfigurer;
        }
    }

    /**
     * Reports a new activity to be used.
     * @param activity a DetectedActivity type.
     */
    public void activityUpdated(int activity) {
        // This takes effect only at the next weightInterval or unweightInterval call. Nothing is
        // pushed to the configurer here.
        this.currentActivity = activity;
    }

    private void trySetConfigurer() {
        if (configurer != null)
            this.configurer.setListenerInterval(getInterval());
    }
}
