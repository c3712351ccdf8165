package com.obmelio.android.tracker.gps;

/**
 * In ObmeLioLocationProvider, submit only queues a point, and start and stop control the timer
 * that picks one.
 */
public interface IRawTrackpointCollator {
    void submitRawTrackpoint(ProvidedTrackPoint trackPoint);
    void start();
    void stop();
}
