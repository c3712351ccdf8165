package com.garmin.android.fleet.api;

import android.os.RemoteException;

/**
 * Thrown by provider calls once the service is no longer connected.
 */
public class NotConnectedException extends RemoteException {
    public NotConnectedException() {
        super();
    }
}
