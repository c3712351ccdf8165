/*
 * Picks between two interval strategies and forwards every ITrackingInterval call to whichever is
 * current. The activity-based strategy is used when the device supports activity detection and
 * power saving is off; otherwise the dynamic strategy is used. reload re-reads the preference and
 * swaps the strategy only when its type must change, handing over the last location-monitor
 * configurer so the new strategy is wired like the old one.
 */
package com.obmelio.android.tracker;

import com.obmelio.android.tracker.data.IActivitySubscriber;
import com.obmelio.android.tracker.gps.ActivityTrackingInterval;
import com.obmelio.android.tracker.storage.ITrackerSettings;
import com.obmelio.core.DynamicTrackingInterval;
import com.obmelio.core.ILocationMonitorConfigurer;
import com.obmelio.core.ITrackingInterval;
import com.obmelio.core.logging.ILogger;

import java.util.concurrent.atomic.AtomicReference;

public class TrackingInterval implements ITrackingInterval, IActivitySubscriber {

    /**
     * An AtomicReference, so a swap in reload is visible to callers on other threads; each
     * forwarding method reads it once.
     */
    private AtomicReference<ITrackingInterval> strategy;
    /**
     * Null until handleLocationMonitorConfigurer is called; reload only passes it on when set.
     */
    private ILocationMonitorConfigurer configurer;
    private ITrackerSettings preferencesStore;

    private String logTag = "TrackingInterval";
    private ILogger logger;

    private boolean supportsActivityDetection;

    public TrackingInterval(ILogger logger, ITrackerSettings preferencesStore, boolean supportsActivityDetection) {
        this.logger = logger;
        this.preferencesStore = preferencesStore;
        this.supportsActivityDetection = supportsActivityDetection;
        this.configurer = null;

        if (supportsActivityDetection && !preferencesStore.getPowerSavingState()) {
            logger.i(logTag, "Using ActivityTrackingInterval");
            strategy = new AtomicReference<>(new ActivityTrackingInterval(logger));
        } else {
            logger.i(logTag, "Using DynamicTrackingInterval");
            strategy = new AtomicReference<>(new DynamicTrackingInterval(logger));
        }
    }

    public void reload() {
        logger.i(logTag, "Reloading tracking interval strategy");
        // Same rule as the constructor. Returning early when the type already matches keeps the
        // current strategy and any weighting it holds, which replacing it would discard.
        if (supportsActivityDetection && !preferencesStore.getPowerSavingState()) {

            if (strategy.get() instanceof ActivityTrackingInterval)
                return;

            logger.i(logTag, "Switched to ActivityTrackingInterval");
            strategy.set(new ActivityTrackingInterval(logger));
            // A new strategy starts without a configurer, so the stored one is replayed.
            if (configurer != null) {
                strategy.get().handleLocationMonitorConfigurer(configurer);
            }
        } else {
            if (strategy.get() instanceof DynamicTrackingInterval)
                return;

            logger.i(logTag, "Switched to DynamicTrackingInterval");
            strategy.set(new DynamicTrackingInterval(logger));
            if (configurer != null) {
                strategy.get().handleLocationMonitorConfigurer(configurer);
            }
        }
    }

    @Override
    public int getInterval() {
        return strategy.get().getInterval();
    }

    @Override
    public void weightInterval(int interval) {
        strategy.get().weightInterval(interval);
    }

    @Override
    public void unweightInterval() {
        strategy.get().unweightInterval();
    }

    @Override
    public void resetInterval() {
        strategy.get().resetInterval();
    }

    @Override
    public void handleLocationMonitorConfigurer(ILocationMonitorConfigurer configurer) {
        // Kept so it can be handed to a new strategy on reload
        this.configurer = configurer;
        strategy.get().handleLocationMonitorConfigurer(configurer);
    }

    @Override
    public void activityUpdated(int interval) {
        // Read once so the type check and the call use the same strategy even if reload swaps it
        // meanwhile; updates arriving while the dynamic strategy is active are only logged.
        ITrackingInterval strategyInterface = strategy.get();
        if (strategyInterface instanceof ActivityTrackingInterval) {
            ((ActivityTrackingInterval) strategyInterface).activityUpdated(interval);
        } else {
            logger.w("TrackingInterval", "Got an activity update for non activity tracking strategy");
        }
    }
}
