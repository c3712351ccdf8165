/*
 * Gets and sets the SettingsProfile; SetProfileHandler stores parsed profiles through setProfile.
 */
package com.obmelio.core.settings;

public interface ISettingsManager {
    SettingsProfile getProfile();
    void setProfile(SettingsProfile profile);
}
