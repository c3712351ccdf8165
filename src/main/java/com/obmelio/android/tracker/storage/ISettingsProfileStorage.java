package com.obmelio.android.tracker.storage;

import com.obmelio.core.settings.SettingsProfile;

/**
 * Handler of Serializable persist/retrieval
 */
public interface ISettingsProfileStorage {

    /**
     * Exchanges current user-settings for a new SettingsProfile.
     */
    boolean setSettingsProfile(SettingsProfile profile);

    /**
     * Gets the current user-settings.
     * @return If it fails, returns null.
     */
    SettingsProfile getSettingsProfile();


}
