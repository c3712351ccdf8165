package com.obmelio.android.tracker.gps;

/**
 * In ObmeLioLocationProvider only the GPS and network callbacks act; the other three are empty.
 */
public interface ILocationUpdateReporter {
    void GpsFixFound();
    void NetworkFixFound();
    void CellFixFound();
    void MovementStarted();
    void MovementStopped();
}
