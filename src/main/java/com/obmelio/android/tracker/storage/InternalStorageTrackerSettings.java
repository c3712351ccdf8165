/*
 * Supplies settings-profile persistence to tracker settings classes by Java-serializing a single
 * SettingsProfile into a private app file. The ITrackerSettings members are left to subclasses, so
 * the class is abstract.
 */
package com.obmelio.android.tracker.storage;

import android.content.Context;

import com.obmelio.core.settings.SettingsProfile;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public abstract class InternalStorageTrackerSettings implements ITrackerSettings, ISettingsProfileStorage {
    private final Context context;

    public InternalStorageTrackerSettings(Context context) {
        this.context = context;
    }

    @Override
    public boolean setSettingsProfile(SettingsProfile profile) {
        try {
            // MODE_PRIVATE truncates the file, so each save replaces the previous profile
            // completely.
            FileOutputStream fos = context.openFileOutput("com.obmelio.android.tracker.constants.GLOBAL_PROFILES_KEY", Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(profile);
            oos.close();
            fos.close();
            return true;
        } catch (IOException ignored) {
        }
        return false;
    }

    @Override
    public SettingsProfile getSettingsProfile() {
        try (FileInputStream fis = context.openFileInput("com.obmelio.android.tracker.constants.GLOBAL_PROFILES_KEY");
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            return (SettingsProfile) ois.readObject();
        } catch (Exception ignored) {
            // Null when no profile was ever saved or when the stored bytes no longer deserialize
            // to a SettingsProfile.
            return null;
        }
    }
}
