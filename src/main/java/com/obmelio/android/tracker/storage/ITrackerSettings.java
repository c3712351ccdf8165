/*
 * Declares the tracker's small persisted values: integer service, connection and activity states,
 * boolean mode switches, the attached server, phone number, device id, pairing flag, lookup server
 * address and a version code. Most come as a getter and setter pair, but the lookup address has
 * only a getter.
 */
package com.obmelio.android.tracker.storage;

import com.obmelio.core.ServerEndpoint;

/**
 * Handler of small/fixed data variable persistence
 */
public interface ITrackerSettings {
    void setServiceState(int state);
    int getServiceState();

    void setConnectionState(int state);
    int getConnectionState();

    void setActivityState(int state);
    int getActivityState();

    void setDebugMode(boolean state);
    boolean getDebugMode();

    void setTrackingMode(boolean state);
    boolean getTrackingMode();

    void setOnlineMode(boolean state);
    boolean getOnlineMode();

    void setPowerSavingState(boolean state);
    boolean getPowerSavingState();

    void setChargingState(boolean state);
    boolean getChargingState();

    /**
     * hasAttachedServer and wipeAttachedServer act on the same stored server entry.
     */
    void setAttachedServer(ServerEndpoint endpoint);
    ServerEndpoint getAttachedServer();

    boolean hasAttachedServer();

    public void wipeAttachedServer();

    void setPhoneNumber(String phoneNo);
    String getPhoneNumber();

    public void setDeviceId(String deviceId);
    public String getDeviceId();

    boolean getPairState();
    void setPairState(boolean state);

    /**
     * Base address of the registration lookup server (CRS) that resolves auto-registration
     * tokens.
     */
    String getCrsAddress();

    public int getCurrentVersion();
    public void setCurrentVersion(int code);

}
