/*
 * Checked exception with no message, built through Exception's no-argument constructor.
 */
package com.garmin.android.fleet.api;

public class NoGpsFixException extends Exception {
    public NoGpsFixException() {
        super();
    }
}
