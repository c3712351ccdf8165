/*
 * Gathers shared fixed values: notification channel names, integer identifiers, storage key
 * strings, numeric service-state codes and location-type levels. Nothing is computed, since every
 * member is a public static final field, so callers read values inlined at compile time.
 */
package com.obmelio.android.tracker;

public class Constants {

    public static final String NOTIFICATION_DEFAULT_CHANNEL_ID = "Service Running";
    public static final String NOTIFICATION_SILENT_CHANNEL_ID = "Silent";
    public static final String NOTIFICATION_NORMAL_CHANNEL_ID = "Normal";
    public static final String NOTIFICATION_IMPORTANT_CHANNEL_ID = "Important";
    public static final String NOTIFICATION_URGENT_CHANNEL_ID = "Urgent";

    /**
     * The identifiers from 100 to 110 are all distinct. DEFAULT_HEARTBEAT_INTERVAL = 70 sits among
     * them but lies outside that range.
     */
    public static final int NOTIFICATION_ID = 100;
    public static final int START_TRACKING_ID = 101;
    public static final int STOP_TRACKING_ID = 102;
    public static final int START_UPLOADING_ID = 105;
    public static final int STOP_UPLOADING_ID = 106;
    public static final int DEFAULT_HEARTBEAT_INTERVAL = 70;
    public static final int DEEP_LINK_ID = 110;

    public static final String SETTINGS_NAME = "ObmeLioSettings";

    public static final String GLOBAL_PROFILES_KEY = "com.obmelio.android.tracker.constants.GLOBAL_PROFILES_KEY";

    //Key for global storage
    public static final String GLOBAL_STORAGE_KEY = "com.obmelio.android.tracker.constants.GLOBAL_STORAGE_KEY";

    //Key for shared preferences
    public static final String GLOBAL_PREFERENCE_KEY = "com.obmelio.android.tracker.constants.GLOBAL_PREFERENCE_KEY";

    //Key for where log messages are stored
    public static final String GLOBAL_LOG_STORAGE_KEY = "com.obmelio.android.tracker.constants.GLOBAL_LOG_STORAGE_KEY";

    /**
     * Service states run from 0 to 4 with no gaps, and 0 means stopped, so an int field left at
     * its default of 0 reads as SERVICE_STOPPED.
     */
    public static final int SERVICE_STOPPED = 0;
    public static final int SERVICE_RUNNING = 1;
    public static final int SERVICE_PAUSED = 2;
    public static final int SERVICE_CONNECTING = 3;
    public static final int SERVICE_RECONNECTING = 4;

    public static final int LOCATION_TYPE_ANY = 1;
    public static final int LOCATION_TYPE_COARSE = 10;
    public static final int LOCATION_TYPE_FINE = 20;

    /**
     * This value equals GGS_DEFAULT_PORT below, so the two cannot be told apart by value alone.
     */
    public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 30175;

    public static final int GGS_DEFAULT_PORT = 30175;

    public static final int PERMISSION_REQUEST = 0;
}
