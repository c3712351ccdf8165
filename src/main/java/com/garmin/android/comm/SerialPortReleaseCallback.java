package com.garmin.android.comm;

/**
 * Handed to SerialPort.open by the port's owner.
 */
public interface SerialPortReleaseCallback {
}
