package com.garmin.android.fleet.api;

import android.os.RemoteException;

/**
 * DeviceManagerProvider is the main entry point into automation-related functions of the device manager.
 * Prior to using any of the api calls, the application must connect to the device manager.
 *
 * Settings locks are provided through the getSettingLock and setSettingLocked commands.
 *
 * Locking settings works by providing the setting lock type and the expected value.
 */
public abstract class DeviceManagerProvider extends BaseProvider<DeviceManagerProvider>{
    private static final String TAG = "garmin.fleet.api.device";

    /** Permission name needed by applications to subscribe to the DeviceManagerProvider */
    public static final String PERMISSION_DEVICE_MANAGER_PROVIDER = "com.garmin.android.fleet.permission.DEVICE_MANAGER_PROVIDER";

    // Singleton instance of the provider 
    private static DeviceManagerProvider instance = null;

    /**
     * For supported device settings locks.
     * 
     * @see DeviceManagerProvider#getSettingLock(SettingLock)
     * @see DeviceManagerProvider#setSettingLocked(SettingLock, boolean)
     */
    public enum SettingLock {
        /**
         * This device's WiFi interface and its settings.
         */
        WIFI,
        /**
         * This device's Bluetooth interface and its settings.
         */
        BLUETOOTH,
        /**
         * Enable or disable the device's sync settings.
         */
        SYNC,
        /**
         * Enable or disable the device's GPS settings.
         */
        GPS;
        
        /**
         * Pinned to name(), so the text form of a lock is always its constant name, for example
         * "WIFI".
         */
        public String toString() {
            return name();
        }
    }

    /**
     * Returns a singleton instance of the provider.
     * 
     * @return DeviceManagerProvider app's DeviceManagerProvider.
     */
    public static synchronized DeviceManagerProvider getInstance() {
        // The implementation is loaded by reflection under the class lock and needs an accessible
        // no-argument constructor. On any failure a NoClassDefFoundError is thrown and instance
        // stays null, so a later call tries the load again. The returned provider must still be
        // bound with bindService before use.
        if (instance == null) {
            try {
                Class<?> providerImpl = Class.forName("com.garmin.android.fleet.provider.DeviceManagerProviderImpl");
                instance = (DeviceManagerProvider) providerImpl.newInstance();
            } catch (Exception e) {
                throw new NoClassDefFoundError("Missing Navigation Provider Implementation");
            }
        }
        return instance;
    }

    /**
     * Gets the locked value for a particular setting lock.
     * 
     * @param setting SettingLock enum of the setting lock to check.
     * @return boolean locked value for the particular setting.
     * @throws RemoteException
     * @throws UnsupportedOperationException
     */
    public abstract boolean getSettingLock(SettingLock setting) throws RemoteException, UnsupportedOperationException;

    /**
     * Sets the lock state for a particular setting lock.
     *
     * @param setting SettingLock enum of the setting lock to set.
     * @param locked boolean to set the locked value with for the particular setting.
     * @throws RemoteException
     * @throws UnsupportedOperationException
     */
    public abstract void setSettingLocked(SettingLock setting, boolean locked) throws RemoteException, UnsupportedOperationException;

}
