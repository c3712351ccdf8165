/*
 * Adapts a tracking interval that starts at 2000 and sends each weighted or unweighted value to
 * the registered configurer, which takes it as milliseconds. Weighting doubles the value, capped
 * at a quarter of the given maximum; unweighting divides it by five, with a floor of 2000.
 */
package com.obmelio.core;

import com.obmelio.core.logging.ILogger;

public class DynamicTrackingInterval implements ITrackingInterval {

    private final ILogger logger;
    private int internalInterval;
    private ILocationMonitorConfigurer configurer;

    public DynamicTrackingInterval(ILogger logger) {
        this.logger = logger;
        internalInterval = 2000;
        configurer = null;
    }

    @Override
    public int getInterval() {
        return internalInterval;
    }

    @Override
    public void weightInterval(int maximumInterval) {
        int weightedInterval = internalInterval * 2;

        // Example with maximumInterval 60000 (cap 15000): 2000 goes to 4000, then 8000, then 16000
        // is not below the cap so it becomes 15000; a cap below the current value lowers it.
        if (weightedInterval < maximumInterval / 4) {
            logger.v("DynamicTrackingInterval", "Interval weighted from " + internalInterval + " to " + weightedInterval);
            internalInterval = weightedInterval;
        } else {
            logger.v("DynamicTrackingInterval", "Interval weighted from " + internalInterval + " to " + (maximumInterval / 4) + " (quarter maxInterval)");
            internalInterval = maximumInterval / 4;
        }

        trySetConfigurer();
    }

    @Override
    public void unweightInterval() {
        logger.v("DynamicTrackingInterval", "Interval unweighted");
        // Integer division: 15000 becomes 3000, while 9000 gives 1800 and is raised to 2000.
        internalInterval = internalInterval / 5;

        if (internalInterval < 2000) {
            internalInterval = 2000;
        }

        trySetConfigurer();
    }

    @Override
    public void resetInterval() {
        internalInterval = 2000;
    }

    @Override
    public void handleLocationMonitorConfigurer(ILocationMonitorConfigurer locationMonitorConfigurer) {
        if (locationMonitorConfigurer != null) {
            configurer = locationMonitorConfigurer;
        }
    }

    private void trySetConfigurer() {
        if (configurer != null) {
            configurer.setListenerInterval(internalInterval);
        }
    }
}
