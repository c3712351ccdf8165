/*
 * Keeps the active settings profile. setProfile writes the profile through the profile storage,
 * caches it in memory and, when a context is present, sends the tracker interval to
 * TrackingService in a service intent. getProfile returns only that cache, so it is null until
 * setProfile has run; it never reads the stored profile back.
 */
package com.obmelio.android.tracker.storage;

import android.content.Context;
import android.content.Intent;

import com.obmelio.android.tracker.services.TrackingService;
import com.obmelio.core.settings.ISettingsManager;
import com.obmelio.core.settings.SettingsProfile;

/**
 * Manages saving/loading of the current operation profile
 */
public class AndroidSettingsManager implements ISettingsManager {

    private final ISettingsProfileStorage profilePersistence;
    private final Context context;
    SettingsProfile profileStorage = null;

    public AndroidSettingsManager(Context context, ISettingsProfileStorage profilePersistence) {
        this.context = context;
        this.profilePersistence = profilePersistence;
    }

    @Override
    public void setProfile(SettingsProfile profile) {
        profilePersistence.setSettingsProfile(profile);
        profileStorage = profile;

        // With a null context the profile is still stored and cached, but the service is not told
        // about the new interval.
        if (context != null) {
            Intent mIntent = new Intent(context, TrackingService.class);
            mIntent.setAction("com.obmelio.android.tracker.ui.SET_SERVICE_INTERVAL");
            // The extra is the tracker interval in seconds, as TrackingService reads it.
            mIntent.putExtra("Interval", profileStorage.getTrackerInterval());
            context.startService(mIntent);
        }
    }

    @Override
    public SettingsProfile getProfile(){
        return profileStorage;
    }

}
