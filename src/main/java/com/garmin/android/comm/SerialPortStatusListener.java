package com.garmin.android.comm;

/**
 * Registered with SerialPort.addStatusListener.
 */
public interface SerialPortStatusListener {
}
