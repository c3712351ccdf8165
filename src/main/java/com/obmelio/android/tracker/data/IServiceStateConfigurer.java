package com.obmelio.android.tracker.data;

/**
 * One call per tracking state: running, stopped, connecting or paused.
 */
public interface IServiceStateConfigurer {
    void serviceRunning();
    void serviceStopped();
    void serviceConnecting();
    void servicePaused();
}
