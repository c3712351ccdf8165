/*
 * Four callbacks by which a running, stopped, connecting or paused service state is reported.
 */
package com.obmelio.android.tracker.data;

public interface IConnectionStateConfigurer {
    void serviceRunning();
    void serviceStopped();
    void serviceConnecting();
    void servicePaused();
}
