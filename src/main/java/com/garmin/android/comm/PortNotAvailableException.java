/*
 * Checked exception carrying a message, with no state of its own.
 */
package com.garmin.android.comm;

public class PortNotAvailableException extends Exception {
    public PortNotAvailableException(String message) {
        super(message);
    }
}
