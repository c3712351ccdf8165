/*
 * Checked exception that only passes its message to Exception.
 */
package com.garmin.android.comm;

public class PortInUseException extends Exception {
    public PortInUseException(String message) {
        super(message);
    }
}
