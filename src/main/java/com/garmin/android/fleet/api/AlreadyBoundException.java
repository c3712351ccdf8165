/*
 * Checked exception without a message or any state of its own.
 */
package com.garmin.android.fleet.api;

public class AlreadyBoundException extends Exception {
    public AlreadyBoundException() {
        super();
    }
}
