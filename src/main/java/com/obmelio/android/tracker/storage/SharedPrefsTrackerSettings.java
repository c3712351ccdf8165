/*
 * Implements the tracker settings on one private SharedPreferences file, while the settings
 * profile itself still goes to the serialized file handled by the parent class. Each setter opens
 * an editor, writes one or a few keys and calls commit, which writes synchronously. Each getter
 * supplies a default for a key that was never written. Several stored key names differ from the
 * method names and must stay as they are, or values saved earlier will no longer be found.
 */
package com.obmelio.android.tracker.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.location.DetectedActivity;
import com.obmelio.core.ServerEndpoint;

public class SharedPrefsTrackerSettings extends InternalStorageTrackerSettings implements ITrackerSettings, ISettingsProfileStorage {

    private final SharedPreferences preferences;

    public SharedPrefsTrackerSettings(Context context) {
        super(context);
        // This string is the preferences file name, and every method below reads and writes this
        // one file.
        preferences = context.getSharedPreferences("com.obmelio.android.tracker.constants.GLOBAL_PREFERENCE_KEY", Context.MODE_PRIVATE);
    }

    @Override
    public void setServiceState(int state) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("serviceState", state);
        editor.commit();
    }

    @Override
    public int getServiceState() {
        return preferences.getInt("serviceState", 0);
    }

    @Override
    public void setConnectionState(int state) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("connectionState", state);
        editor.commit();
    }

    @Override
    public int getConnectionState() {
        return preferences.getInt("connectionState", 0);
    }

    @Override
    public void setActivityState(int state) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("activityState", state);
        editor.commit();
    }

    @Override
    public int getActivityState() {
        // With no stored value, the activity state defaults to still rather than 0.
        return preferences.getInt("activityState", DetectedActivity.STILL);
    }

    @Override
    public void setDebugMode(boolean state) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("debugMode", state);
        editor.commit();
    }

    @Override
    public boolean getDebugMode() {
        return preferences.getBoolean("debugMode", false);
    }

    @Override
    public void setTrackingMode(boolean state) {
        SharedPreferences.Editor editor = preferences.edit();
        // Tracking mode is kept under serviceResume; online mode and power saving use uploadResume
        // and activityMode below.
        editor.putBoolean("serviceResume", state);
        editor.commit();
    }

    @Override
    public boolean getTrackingMode() {
        return preferences.getBoolean("serviceResume", false);
    }

    @Override
    public void setOnlineMode(boolean state) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("uploadResume", state);
        editor.commit();
    }

    @Override
    public boolean getOnlineMode() {
        return preferences.getBoolean("uploadResume", false);
    }

    @Override
    public void setPowerSavingState(boolean state) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("activityMode", state);
        editor.commit();
    }

    @Override
    public boolean getPowerSavingState() {
        return preferences.getBoolean("activityMode", false);
    }

    @Override
    public void setChargingState(boolean state) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("chargingState", state);
        editor.commit();
    }

    @Override
    public boolean getChargingState() {
        return preferences.getBoolean("chargingState", false);
    }

    @Override
    public void setAttachedServer(ServerEndpoint endpoint) {
        SharedPreferences.Editor editor = preferences.edit();
        // The presence flag, host and port go into the same commit, so they are stored together.
        editor.putBoolean("hasAttachedServer", true);
        editor.putString("ss_endpointAddress", endpoint.getHostname());
        editor.putInt("ss_portNumber", endpoint.getPort());
        editor.commit();
    }

    @Override
    public ServerEndpoint getAttachedServer() {
        if (!hasAttachedServer()) return null;
        String endpointAddress = preferences.getString("ss_endpointAddress", null);
        int portNumber = preferences.getInt("ss_portNumber", 0);
        // A stored empty host or a port of 0 yields null, the same as a missing server; for
        // example, a saved host with port 0 gives no endpoint.
        if (endpointAddress.isEmpty() || portNumber == 0) return null;
        return new ServerEndpoint(endpointAddress, portNumber);
    }

    @Override
    public boolean hasAttachedServer() {
        // Only the flag decides presence here; getAttachedServer also checks the stored host and
        // port.
        return preferences.getBoolean("hasAttachedServer", false);
    }

    @Override
    public void wipeAttachedServer() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("hasAttachedServer");
        // Besides the three keys written by setAttachedServer, this also clears ss_serviceRunning,
        // ss_uploading and ss_interval, which no method in this class writes.
        editor.remove("ss_serviceRunning");
        editor.remove("ss_uploading");
        editor.remove("ss_endpointAddress");
        editor.remove("ss_portNumber");
        editor.remove("ss_interval");
        editor.commit();
    }

    @Override
    public void setPhoneNumber(String phoneNo) {
        // A value starting with an underscore is stored unchanged. Any other input has every
        // non-digit removed and a plus sign added, so "(555) 123-4567" becomes "+5551234567" and
        // "+1 555" becomes "+1555".
        if (!phoneNo.startsWith("_")) {
            phoneNo = "+"+ phoneNo.replaceAll("\\D+", "");
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("devicePhoneNumber", phoneNo);
        editor.commit();
    }

    @Override
    public String getPhoneNumber() {
        // Returns an empty string when unset, whereas getDeviceId below returns null.
        return preferences.getString("devicePhoneNumber", "");
    }

    @Override
    public void setDeviceId(String deviceId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("uniqueDeviceId", deviceId);
        editor.commit();
    }

    @Override
    public String getDeviceId() {
        return preferences.getString("uniqueDeviceId", null);
    }

    @Override
    public boolean getPairState() {
        return preferences.getBoolean("serverPairState", false);
    }

    @Override
    public void setPairState(boolean state) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("serverPairState", state);
        editor.commit();
    }

    @Override
    public String getCrsAddress() {
        // The app never writes it: a run that uses another lookup server stores it under this key.
        return preferences.getString("crsAddress", "https://crs.tracker.example");
    }

    @Override
    public int getCurrentVersion() {
        // Reports version code 1 until setCurrentVersion stores another value.
        return preferences.getInt("currentVersionCode", 1);
    }

    @Override
    public void setCurrentVersion(int code) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("currentVersionCode", code);
        editor.commit();
    }

}
