package com.garmin.android.fleet.api;

/**
 * Told when a provider's service connects or disconnects.
 */
public interface IConnectionListener<T> {
    void onServiceConnected(T provider);
    void onServiceDisconnected(T provider);
}
