/*
 * Groups Google Play services helpers: the current activity state kept in tracker settings, a
 * check that Play services are available, and a mapping from detected activity codes to display
 * labels. The instance methods only read and write the settings, and the static methods need no
 * instance.
 */
package com.obmelio.android.tracker.information;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.DetectedActivity;
import com.obmelio.android.tracker.storage.ITrackerSettings;

public class PlayServicesInformation
{
    // The current activity is kept in the tracker settings rather than in memory
    private final ITrackerSettings trackerSettings;
    
    public PlayServicesInformation(ITrackerSettings trackerSettings) {   	
    	this.trackerSettings = trackerSettings;
    }

    public int getCurrentActivity()
    {
    	return this.trackerSettings.getActivityState();
    }
    
    public void setCurrentActivity(int newActivityState)
    {
    	this.trackerSettings.setActivityState(newActivityState);
    }
    
    public static boolean servicesConnected(Context context) {
        int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // Any result other than SUCCESS, such as a missing or outdated installation, counts as not
        // connected.
        return (errorCode == ConnectionResult.SUCCESS);
    }

    public static String getType(int detectedActivityType)
    {
        String actName = "";

        if (detectedActivityType == DetectedActivity.UNKNOWN)
            actName = "Unknown";
        else if (detectedActivityType == DetectedActivity.IN_VEHICLE)
            actName = "Vehicle";
        else if (detectedActivityType == DetectedActivity.ON_BICYCLE)
            actName = "Bicycle";
        else if (detectedActivityType == DetectedActivity.ON_FOOT)
            actName = "Walking";
        else if (detectedActivityType == DetectedActivity.STILL)
            actName = "Still";
        else if (detectedActivityType == DetectedActivity.TILTING)
            actName = "Tilting";

        // Codes outside the six checked, such as RUNNING or WALKING, return the empty string.
        return actName;
    }    
}
