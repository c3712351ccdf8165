/*
 * Interval policy that can be weighted, unweighted, reset and pushed to a location monitor
 * configurer.
 */
package com.obmelio.core;

public interface ITrackingInterval {
    int getInterval();
    void weightInterval(int maximumInterval);
    void unweightInterval();
    void resetInterval();
    void handleLocationMonitorConfigurer(ILocationMonitorConfigurer locationMonitorConfigurer);
}
