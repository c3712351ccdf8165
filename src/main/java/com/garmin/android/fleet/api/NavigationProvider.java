package com.garmin.android.fleet.api;

import android.content.ComponentName;
import android.os.RemoteException;

/**
 * Main entry point into navigation software related functions, such as 
 * retrieving the current location or launching a navigation session.
 * 
 * 
 */
public abstract class NavigationProvider extends BaseProvider<NavigationProvider>{
    private static final String TAG = "garmin.fleet.api.nav";
    
    /** Permission name needed by any application the subscribe to the NavigationProvider. */
    public static final String PERMISSION_NAVIGATION_PROVIDER = "com.garmin.android.fleet.permission.NAVIGATION_PROVIDER";
    
    /** Rate limit for the GPS mock toggle, in milliseconds */
    public static final int GPS_TOGGLE_RATE_LIMIT = 500;
    
    /** Rate limit for the routing parameters (calculation type & route avoidances), in milliseconds */
    public static final int ROUTING_RATE_LIMIT = 500;
    
    /** Rate limit for most system commands, such as switching pages or opening the main menu, in milliseconds */
    public static final int SYSTEM_RATE_LIMIT = 1000;
    
    /** Rate limit for most user interface commands, such as showing a special user interface, in milliseconds */
    public static final int USER_INTERFACE_RATE_LIMIT = 1000;

    /** 
     * Property key for retrieving the unique identifier for this
     * mobile device.
     */
    public static final String PROPERTY_UNIT_ID = "garmin.unit.id";

    /**
     * Background service start-up complete.
     * When processing this intent, remember to call goAsync() on the
     * BroadcastReceiver as this will be a background system-wide broadcast.
     */
    public static final String ACTION_STARTUP_COMPLETED = "com.garmin.android.fleet.intent.action.STARTUP_COMPLETED";

    /** The navigation session has been started */
    private static final String ACTION_NAVIGATION_STARTED = "com.garmin.android.fleet.intent.action.NAVIGATION_STARTED";
    
    /** The navigation session has been completed */
    private static final String ACTION_NAVIGATION_COMPLETE = "com.garmin.android.fleet.intent.action.NAVIGATION_COMPLETE";
    
    /** The navigation session has been canceled */
    private static final String ACTION_NAVIGATION_CANCELED = "com.garmin.android.fleet.intent.action.NAVIGATION_CANCELED";

    /**
     * Indicates a speed limit change. Use this information to change a
     * speed display.
     */
    public static final String ACTION_SPEED_LIMIT_CHANGED = "com.garmin.android.fleet.intent.action.SPEED_LIMIT_CHANGED";

    /** Incoming extra property indicating the new speed limit in meters per second */
    public static final String EXTRA_SPEED_LIMIT_MPS = "com.garmin.android.fleet.intent.extra.SPEED_LIMIT_MPS";

    /**
     * Indicates a custom button press. Use this information to trigger
     * a custom function.
     */
    public static final String ACTION_BUTTON_CLICKED = "com.garmin.android.fleet.intent.action.BUTTON_CLICKED";

    /** Incoming extra property indicating the button that has been pressed */
    public static final String EXTRA_CUSTOM_BUTTON = "com.garmin.android.fleet.intent.extra.CUSTOM_BUTTON";
    
    // Singleton instance of the provider 
    private static NavigationProvider instance = null;

    /** For supported route avoidance types */
    public enum RouteAvoidance { 
        /**
         * Each avoidance is switched on or off on its own through setRouteAvoidanceEnabled and
         * read back with isRouteAvoidanceEnabled. Changes to routing parameters are documented as
         * limited to one per ROUTING_RATE_LIMIT, 500 ms.
         */
        AVOID_UNPAVED_ROADS, 
        AVOID_CAR_POOL_LANES, 
        AVOID_FERRIES, 
        AVOID_TOLL_ROADS, 
        AVOID_HIGHWAYS, 
        AVOID_U_TURNS 
    }

    /** For supported route calculation modes */
    public enum RouteCalculationMode { 
        /**
         * A single mode is set with setRouteCalculationMode and read with getRouteCalculationMode.
         * It shares the 500 ms ROUTING_RATE_LIMIT with route avoidances.
         */
        CALCULATE_FASTER_TIME, 
        CALCULATE_SHORTER_DISTANCE, 
        CALCULATE_LESS_FUEL, 
        CALCULATE_OFF_ROAD 
    }

    /** Enumeration of acceptable custom button identifiers for use with setCustomButton and isCustomButtonVisible */
    public enum CustomButton { 
        /** First custom button on the map */
        BUTTON_MAP_CUSTOM_1, 

        /** Second custom button on the map */
        BUTTON_MAP_CUSTOM_2 
    }

    /** Enumeration of acceptable custom button icons. */
    public enum PredefinedIcon {
        /**
         * These are the icons accepted by both setCustomButton overloads. The trailing comma after
         * the last constant is legal in a Java enum.
         */
        ICON_ERRATIC_DRIVER,
        ICON_TIRE_PRESSURE,
        ICON_TEMPERATURE,
        ICON_DOOR_AJAR,
        ICON_VEHICLE_MAINTENANCE,
        ICON_GENERAL_OBDII,
        ICON_NUMBER_1,
        ICON_NUMBER_2,
        ICON_NUMBER_3,
        ICON_NO_SIGNAL,
        ICON_CLOCK,
        ICON_CALENDAR,
        ICON_BED,
        ICON_COFFEE_BREAK,
        ICON_TASK_LIST,
        ICON_WEIGH_SCALE,
        ICON_GENERAL_INFO,
        ICON_FUEL_PUMP,
        ICON_EU_AVAILABLE,
        ICON_EU_DRIVING,
        ICON_EU_REST,
        ICON_EU_WORK,
        ICON_FLEET_MESSAGE,
        ICON_FLEET_STOP_FLAG,
        ICON_WEATHER,
        ICON_TRAFFIC,
        ICON_FLEET_CUSTOM_FORM,
        ICON_EXCESSIVE_REVVING,
        ICON_EXCESS_IDLE_TIME,
        ICON_FLEET_TRUCK,
    }

    /** Enumeration of acceptable severity for custom buttons */
    public enum ButtonSeverity {
        /** Normal priority, the user is not required to act on this message immediately */
        SEVERITY_NORMAL,
        /** Medium priority */
        SEVERITY_MEDIUM,
        /** High priority, the user is required to act on this message */
        SEVERITY_HIGH,
    }

    /**
     * Returns a singleton instance of the provider.
     * 
     * @return NavigationProvider app's NavigationProvider.
     */
    public static synchronized NavigationProvider getInstance() {
        // The implementation is loaded by reflection under the class lock and needs an accessible
        // no-argument constructor. On any failure a NoClassDefFoundError is thrown and instance
        // stays null, so the next call tries again. Every caller in the process shares this one
        // instance.
        if (instance == null) {
            try {
                Class<?> providerImpl = Class.forName("com.garmin.android.fleet.provider.NavigationProviderImpl");
                instance = (NavigationProvider) providerImpl.newInstance();
            } catch (Exception e) {
                throw new NoClassDefFoundError("Missing Navigation Provider Implementation");
            }
        }
        return instance;
    }

    /**
     * Returns the current location of the smart device.
     * 
     * @return SemicirclePoint The current location. If the GPS receiver or Simulator's data feed is disabled or otherwise
     *              not communicating, throw a NoGpsFixException.
     * @throws NoGpsFixException Thrown when GPS position cannot be determined.
     * @throws RemoteException
     */
    public abstract SemicirclePoint getCurrentLocation() throws NoGpsFixException, RemoteException;
    
    /**
     * Returns the current breadcrumb from the smart device.
     *
     * @return Breadcrumb The breadcrumb retrieved from the smart device.
     * If the GPS receiver or Simulator's data feed is disabled or otherwise not communicating,
     * throw a NoGpsFixException.
     * @throws NoGpsFixException Thrown when GPS position cannot be determined.
     * @throws RemoteException
     */
    public abstract Breadcrumb getCurrentBreadcrumb() throws NoGpsFixException, RemoteException;

    /**
     * Returns the current GPS time in UTC milliseconds.
     * 
     * @return  the GPS time in UTC milliseconds.
     * @throws NoGpsFixException Thrown when GPS position cannot be determined or time has not been established.
     * @throws RemoteException
     */
    public abstract long getGPSTimeMillis() throws NoGpsFixException, RemoteException;
    
    /** 
     * Indicates if the smart device is moving.
     * 
     * @return boolean True if the current speed is greater than zero. False otherwise. 
     * @throws RemoteException
     */
    public abstract boolean isMoving() throws RemoteException;
    
    /**
     * Indicates whether the smart device is in the middle of a navigation session or not.
     * 
     * @return boolean True if the smart device is navigating. False otherwise. 
     * @throws RemoteException
     */
    public abstract boolean isNavigating() throws RemoteException;
    
    /**
     * Returns the current speed limit as measured in meters per second.
     * 
     * Alternatively, listen for the ACTION_SPEED_LIMIT_CHANGED intent.
     * 
     * @return float The current speed limit, in meters/second. 
     * @throws RemoteException
     */
    public abstract float getSpeedLimit() throws RemoteException;

    /**
     * Get the arrival distance in meters of the active route.  
     * 
     * @return Arrival distance in meters of the active route
     * @throws RemoteException
     */
    public abstract long getArrivalDistanceMeters() throws RemoteException;
    
    /**
     * Get the arrival time offset in milliseconds of the active route.  
     * 
     * @return arrival time offset in milliseconds of the active route.
     * @throws RemoteException
     */
    public abstract long getArrivalTimeMillis() throws RemoteException;

    /**
     * Get the distance in meters of the next via in the active route.
     * 
     * @return Distance in meters of the next via in the active route.
     * @throws RemoteException
     */
    public abstract long getViaDistanceMeters() throws RemoteException;

    /**
     * Get the time offset in milliseconds of the next via in the active route.
     * 
     * @return time offset in milliseconds of the next via in the active route.
     * @throws RemoteException
     */
    public abstract long getViaTimeMillis() throws RemoteException;
    
    /**
     * Indicates whether the GPS simulator is enabled.
     * 
     * @return boolean True when the simulated GPS feed is enabled. False when not simulating. Calling other GPS methods
     *         throw a NoGpsFixException.
     * @throws RemoteException
     */
    public abstract boolean isGpsSimulatorEnabled() throws RemoteException;
    
    /**
     * Enable or disable the GPS Simulator. Upon success, the smart Device
     * takes the simulator's GPS position data.
     * 
     * @param enabled boolean True to set and overwrite the GPS feed with the Simulator. False returns to the default GPS feed.
     *  Throws a NoGpsFixException until any subsequent position data is processed.
     * @throws UnsupportedOperationException Is thrown when the GPS simulator is unavailable for use.
     * @throws RemoteException
     */
    public abstract void setGpsSimulatorEnabled(boolean enabled) throws UnsupportedOperationException, RemoteException;

    /**
     * Show the target location. The user is prompted with the
     * location review screen to save or initiate a trip to the target position.
     *
     * @param location SemicirclePoint location to view.
     * @throws RemoteException
     */
    public abstract void showLocation(SemicirclePoint location) throws RemoteException;
    
    /**
     * Start a navigation session on the smart device.
     * 
     * <b>Warning!</b> The NavigationProvider does not prompt the user for confirmation when 
     * starting a navigation session. The client application should ensure that the navigation
     * session is appropriate for the current situation, for example that the device is
     * currently in a stable position before starting a navigation session.
     * For devices operating in a moving vehicle, consult applicable driver safety guidelines,
     * such as the American Association of State Highway and Transportation Officials
     * (AASHTO) voluntary guidelines for all mobile device manufacturers, in conjunction
     * with your own requirements.
     * 
     * @param destination SemicirclePoint the ending location for the navigation session.
     * @throws RemoteException
     */
    public abstract void startNavigation(SemicirclePoint destination) throws RemoteException;

    /**
     * Stop any active navigation session on the smart device. If not navigating, this command will be ignored. 
     * <b>Warning!</b> The NavigationProvider does not prompt the user for confirmation when 
     * stopping a navigation session. The client application should ensure that the navigation
     * session is appropriate for the current situation.
     * For devices operating in a moving vehicle, consult applicable driver safety guidelines,
     * such as the American Association of State Highway and Transportation Officials
     * (AASHTO) voluntary guidelines for all mobile device manufacturers, in conjunction
     * with your own requirements.
     * 
     * @throws RemoteException
     */
    public abstract void cancelNavigation() throws RemoteException;

    /**
     * Get a system property for the smart device.
     * 
     * Available values include:
     * <ul>
     *  <li>garmin.unit.id - Return the ID of the smart device unit.</li>
     * </ul>
     * 
     * @param property String entry to lookup.
     * @return String value of the lookup. Returns null if the keyword does not exist.
     * @throws RemoteException
     */
    public abstract String getSystemProperty(String property) throws RemoteException;
    
    /**
     * Get the object containing a set of all possible system values as known by the smart device.
     * 
     * @return SystemProperties class entry containing a handle to all available SystemProperties.  
     * @throws RemoteException
     * @see SystemProperties
     */
    public abstract SystemProperties getSystemProperties() throws RemoteException;
    
    /**
     * Indicates whether the navigation Custom Button is visible or not.
     * 
     * @param customButton The custom button in question.
     * @return boolean True if custom button is visibly showing. False if not visible.
     * @throws RemoteException
     */
    public abstract boolean isCustomButtonVisible(CustomButton customButton) throws RemoteException;
    
    /**
     * Show or hide a custom button.
     * 
     * @param customButton The custom button to affect.
     * @param visible Boolean set the appearance of the navigation Custom Button.
     * @throws UnsupportedOperationException Method is not supported
     * @throws RemoteException
     */
    public abstract void setCustomButtonVisible(CustomButton customButton, boolean visible) throws UnsupportedOperationException, RemoteException;
    
    /**
     * Sets the state of the route avoidance.
     * 
     * @param routeAvoid The route avoidance type.
     * @param enabled {@code true} to turn route avoidance type on; {@code false} to turn it off.
     * @throws UnsupportedOperationException Method is not supported
     * @throws RemoteException
     */
    public abstract void setRouteAvoidanceEnabled(RouteAvoidance routeAvoid, boolean enabled) throws UnsupportedOperationException, RemoteException;
    
    /**
     * Determines if the given route avoidance type is active.
     * 
     * @param routeAvoid The route avoidance to check.
     * @return {@code true} if the route avoidance type is active; otherwise {@code false}.
     * @throws RemoteException
     */
    public abstract boolean isRouteAvoidanceEnabled(RouteAvoidance routeAvoid) throws RemoteException;

    /**
     * Sets the method of calculation the route for the trip.
     *  
     * @param calcMode The method of calculating the route with.
     * @throws UnsupportedOperationException Method is not supported
     * @throws RemoteException
     */
    public abstract void setRouteCalculationMode(RouteCalculationMode calcMode) throws UnsupportedOperationException, RemoteException;
    
    /**
     * The current calculation method used to determine the route for the trip.
     * 
     * @return RouteCalculationMode The current method of calculating the route.
     * @throws RemoteException
     */
    public abstract RouteCalculationMode getRouteCalculationMode() throws RemoteException;
    
    /**
     * Indicates if Safe Mode is enabled.
     * 
     * @return boolean True when Safe Mode is enabled. False when not in Safe Mode.
     * @throws RemoteException
     */
    public abstract boolean isSafeModeEnabled() throws RemoteException;
    
    /**
     * Enable or disable Safe Mode on the smart device.
     * 
     * @param enabled boolean True to set the Safe Mode.
     * @throws UnsupportedOperationException Method is not supported
     * @throws RemoteException
     */
    public abstract void setSafeModeEnabled(boolean enabled) throws UnsupportedOperationException, RemoteException;

    /**
     * Shows the user interface associated with the given page.
     *
     * @param page The page to display.
     * @return a boolean of whether or not the call succeeded.
     */
    public abstract boolean showPage(PageIdentifier page) throws RemoteException;

    /**
     * Retrieves the property that enables or disables navigation apps whenever the device is moving.
     *
     * @return boolean the value of the property that enables or disables navigation apps when the device is moving.
     */
    public abstract boolean isShowMapWhenMovingEnabled() throws RemoteException;
    
    /**
     * Sets the property to enable or disable navigation apps whenever the device is moving.
     *
     * @param enable a boolean indicating whether the property should be enabled or disabled.
     */
    public abstract void setShowMapWhenMovingEnabled(boolean enable) throws RemoteException;
    
    /**
     * Retrieves the property that enables or disables speed limit changed notifications.
     *
     * @return boolean the value of the property that enables or disables speed limit changed notifications.
     */
    public abstract boolean isNotifySpeedLimitChangeEnabled() throws RemoteException;

    /**
     * Sets the property to enable or disable speed limit changed notifications.
     *
     * @param enable a boolean indicating whether the property should be enabled or disabled.
     */
    public abstract void setNotifySpeedLimitChangeEnabled(boolean enable) throws RemoteException;

    /**
     * Sets the icon, severity and target component of the requested button.
     *
     * @param button  CustomButton enum identifying which custom button is being set.
     * @param icon    PredefinedIcon enum identifying which of the available custom button bitmap assets to be used.
     * @param severity  ButtonSeverity enum, indicating the priority of this message.
     * @param packageName  component of the calling app.
     * @throws UnsupportedOperationException
     */
    public abstract void setCustomButton(CustomButton button, PredefinedIcon icon, ButtonSeverity severity, ComponentName packageName) throws UnsupportedOperationException, RemoteException;

    /**
     * Sets the icon, severity and target package of the requested button.
     *
     * @param button  CustomButton enum identifying which custom button is being set.
     * @param icon    PredefinedIcon enum identifying which of the available custom button bitmap assets to be used.
     * @param severity  ButtonSeverity enum, indicating the priority of this message.
     * @param packageName  String of the package to launch.
     * @throws UnsupportedOperationException
     */
    public abstract void setCustomButton(CustomButton button, PredefinedIcon icon, ButtonSeverity severity, String packageName) throws UnsupportedOperationException, RemoteException;

    /**
     * Clears data from the device.
     *
     * @param dataSelection  data type to be cleared.
     * @throws UnsupportedOperationException
     */
    public abstract void clearData(int dataSelection) throws UnsupportedOperationException, RemoteException;

}
