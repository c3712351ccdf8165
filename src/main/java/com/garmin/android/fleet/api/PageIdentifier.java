package com.garmin.android.fleet.api;

//WARNING: Never change the order of the enums. 
/**
 * PageIdentifiers for the smart device.
 */
public enum PageIdentifier {
    /** Map Page identifier */
    PAGE_NAV_MAP,
    /** Where Am I Page identifier */
    PAGE_NAV_WHERE_AM_I,
    /** Help Main Page identifier */
    PAGE_HELP_MAIN,
    /** Where To Page identifier */
    PAGE_NAV_WHERE_TO,
    /** Settings Main Page identifier */
    PAGE_SETTINGS_MAIN,
    /** Settings Volume Page identifier */
    PAGE_SETTINGS_VOLUME
}
