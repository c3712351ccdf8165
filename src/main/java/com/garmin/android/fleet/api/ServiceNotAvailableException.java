/*
 * Checked exception without message or cause; it adds nothing to Exception.
 */
package com.garmin.android.fleet.api;

public class ServiceNotAvailableException extends Exception {
    public ServiceNotAvailableException() {
        super();
    }
}
