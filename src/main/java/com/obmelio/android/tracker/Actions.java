/*
 * Holds string constants that name actions and status events. Each is a fixed, fully qualified
 * string, so senders and receivers that match on it agree on one value. The names fall into three
 * groups by the segment after the package prefix: ".action." for commands and state events, ".ui."
 * for outcome and configuration messages, and ".constants." for activity, connectivity and picture
 * capture. The class has no state or methods; only its public static final fields are used.
 * Because these are compile-time constants, code that reads them inlines the string values.
 */
package com.obmelio.android.tracker;

/**
 * Changing a value breaks matching with any code compiled against the old string. Two fields with
 * the same value could not be told apart, so each value must stay unique; the values shown are all
 * distinct.
 */
public class Actions {

    /**
     * Service lifecycle commands come in pairs (pause/resume, start/stop), plus an upload
     * start/stop pair. Each member of a pair has its own string, so a receiver can branch on
     * string equality alone.
     */
    public static final String PAUSE_SERVICE = "com.obmelio.android.tracker.action.PAUSE_SERVICE";
    public static final String RESUME_SERVICE = "com.obmelio.android.tracker.action.RESUME_SERVICE";
    public static final String START_SERVICE = "com.obmelio.android.tracker.action.START_SERVICE";
    public static final String STOP_SERVICE = "com.obmelio.android.tracker.action.STOP_SERVICE";
    public static final String START_UPLOAD = "com.obmelio.android.tracker.action.START_UPLOAD";
    public static final String STOP_UPLOAD = "com.obmelio.android.tracker.action.STOP_UPLOAD";
    public static final String SELECT_SETTING_PROFILE = "com.obmelio.android.tracker.action.SELECT_SETTING_PROFILE";
    public static final String CONFIGURE_ENDPOINT = "com.obmelio.android.tracker.action.CONFIGURE_ENDPOINT";
    /**
     * PROGRESS_UPDATE, QUERY_SERVICE_STATE and SERVICE_STATE are separate values, so code matching
     * on one of them never catches the others.
     */
    public static final String PROGRESS_UPDATE = "com.obmelio.android.tracker.action.PROGRESS_UPDATE";
    public static final String QUERY_SERVICE_STATE = "com.obmelio.android.tracker.action.QUERY_SERVICE_STATE";
    public static final String SERVICE_STATE = "com.obmelio.android.tracker.action.SERVICE_STATE";
    public static final String SEND_SOS = "com.obmelio.android.tracker.action.SEND_SOS";
    public static final String PROCESS_APP_COMMAND = "com.obmelio.android.tracker.action.PROCESS_APP_COMMAND";
    /**
     * UI_INACTIVE, UI_ACTIVE and UI_SHUTDOWN use the ".action." prefix rather than the ".ui." one
     * used further down, so a filter on the prefix would group them with the commands.
     */
    public static final String UI_INACTIVE = "com.obmelio.android.tracker.action.UI_INACTIVE";
    public static final String UI_ACTIVE = "com.obmelio.android.tracker.action.UI_ACTIVE";
    public static final String UI_SHUTDOWN = "com.obmelio.android.tracker.action.UI_SHUTDOWN";
    public static final String FMI_START_LISTEN = "com.obmelio.android.tracker.action.FMI_START_LISTEN";
    public static final String FMI_STOP_LISTEN = "com.obmelio.android.tracker.action.FMI_STOP_LISTEN";
    public static final String FMI_CONNECTION_STATUS = "com.obmelio.android.tracker.action.FMI_CONNECTION_STATUS";
    public static final String RECHECK_UPLOAD = "com.obmelio.android.tracker.action.RECHECK_UPLOAD";
    public static final String AUTOREGISTER_TRACKER = "com.obmelio.android.tracker.action.AUTOREGISTER_TRACKER";
    public static final String UNREGISTER_TRACKER = "com.obmelio.android.tracker.action.UNREGISTER_TRACKER";
    public static final String TRACKER_UNREGISTERED = "com.obmelio.android.tracker.action.TRACKER_UNREGISTERED";
    /**
     * The online/offline and charging constants form start and stop pairs; the two strings in each
     * pair share a stem and differ only in the final word.
     */
    public static final String GPS_ONLINE = "com.obmelio.android.tracker.action.GPS_ONLINE";
    public static final String GPS_OFFLINE = "com.obmelio.android.tracker.action.GPS_OFFLINE";
    public static final String DEVICE_ONLINE = "com.obmelio.android.tracker.action.DEVICE_ONLINE";
    public static final String DEVICE_OFFLINE = "com.obmelio.android.tracker.action.DEVICE_OFFLINE";
    public static final String CHARGING_START = "com.obmelio.android.tracker.action.CHARGING_START";
    public static final String CHARGING_STOP = "com.obmelio.android.tracker.action.CHARGING_STOP";

    /**
     * From here the prefix switches to ".ui.". These strings differ from the ".action." ones even
     * where the words overlap, as SERVICE_STOPPED here does with STOP_SERVICE above.
     */
    public static final String ENDPOINT_NOT_SUPPLIED = "com.obmelio.android.tracker.ui.ENDPOINT_NOT_SUPPLIED";
    public static final String ENDPOINT_DOES_NOT_EXIST = "com.obmelio.android.tracker.ui.ENDPOINT_DOES_NOT_EXIST";
    public static final String ENDPOINT_CONFIG_MISSING_PARAMETERS = "com.obmelio.android.tracker.ui.ENDPOINT_CONFIG_MISSING_PARAMETERS";
    public static final String ENDPOINT_BLOCKS_INCOMING_TRAFFIC = "com.obmelio.android.tracker.ui.ENDPOINT_BLOCKS_INCOMING_TRAFFIC";
    public static final String ENDPOINT_CONFIGURED = "com.obmelio.android.tracker.ui.ENDPOINT_CONFIGURED";
    public static final String SERVICE_STARTED = "com.obmelio.android.tracker.ui.SERVICE_STARTED";
    public static final String SERVICE_STOPPED = "com.obmelio.android.tracker.ui.SERVICE_STOPPED";
    public static final String SERVICE_FAILED_TO_START = "com.obmelio.android.tracker.ui.SERVICE_FAILED_TO_START";
    public static final String SERVICE_FAILED_TO_STOP = "com.obmelio.android.tracker.ui.SERVICE_FAILED_TO_STOP";
    public static final String UPLOAD_STARTED = "com.obmelio.android.tracker.ui.UPLOAD_STARTED";
    public static final String UPLOAD_STOPPED = "com.obmelio.android.tracker.ui.UPLOAD_STOPPED";
    public static final String UPLOAD_FAILED_TO_START = "com.obmelio.android.tracker.ui.UPLOAD_FAILED_TO_START";
    public static final String UPLOAD_FAILED_TO_STOP = "com.obmelio.android.tracker.ui.UPLOAD_FAILED_TO_STOP";
    public static final String UPLOAD_INTERRUPTED = "com.obmelio.android.tracker.ui.UPLOAD_INTERRUPTED";
    public static final String UPLOAD_AUTORECONNECT_FAILED = "com.obmelio.android.tracker.ui.UPLOAD_AUTORECONNECT_FAILED";
    public static final String UPLOAD_TIMEOUT = "com.obmelio.android.tracker.ui.UPLOAD_TIMEOUT";

    /**
     * SET_SERVICE_INTERVAL also carries the ".ui." prefix, although it sits apart from the status
     * strings above it.
     */
    public static final String SET_SERVICE_INTERVAL = "com.obmelio.android.tracker.ui.SET_SERVICE_INTERVAL";

    /**
     * The last group uses the ".constants." prefix, the same prefix the Constants class uses for
     * its storage keys, so the full strings, not just the prefix, must stay distinct across both
     * classes.
     */
    public static final String ACTIVITY_LISTENER_START = "com.obmelio.android.tracker.constants.ACTIVITY_LISTENER_START";
    public static final String ACTIVITY_LISTENER_STOP = "com.obmelio.android.tracker.constants.ACTIVITY_LISTENER_STOP";
    public static final String ACTIVITY_RECOGNITION_DATA = "com.obmelio.android.tracker.constants.ACTIVITY_RECOGNITION_DATA";
    public static final String CONNECTIVITY_RESUME_CHECK = "com.obmelio.android.tracker.constants.CONNECTIVITY_RESUME_CHECK";
    public static final String CAPTURE_PICTURE = "com.obmelio.android.tracker.constants.CAPTURE_PICTURE";

}
