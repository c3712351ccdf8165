/*
 * Keeps a fixed tracking interval that changes only when weightInterval is handed a different
 * value, which is then pushed to a registered location monitor configurer.
 */
package com.obmelio.core;

import com.obmelio.core.logging.ILogger;

public class StaticTrackingInterval implements ITrackingInterval {

    private final ILogger logger;
    private int internalInterval;
    private ILocationMonitorConfigurer configurer;

    public StaticTrackingInterval(ILogger logger) {
        this.logger = logger;
        // Starts at 1000, while resetInterval sets 2000 and, like unweighting, sends nothing to
        // the configurer.
        internalInterval = 1000;
        configurer = null;
    }

    @Override
    public int getInterval() {
        return internalInterval;
    }

    @Override
    public void weightInterval(int interval) {
        // Passing the current value again makes no configurer call.
        if (interval != internalInterval) {
            internalInterval = interval;
            trySetConfigurer();
        }
    }

    @Override
    public void unweightInterval() {
        // Do nothing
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
