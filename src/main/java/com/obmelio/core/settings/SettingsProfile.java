/*
 * Immutable, Serializable value built once with all six settings and read through getters; nothing
 * is validated, so zero or negative values are kept as given.
 */
package com.obmelio.core.settings;

import java.io.Serializable;

/**
 * Operation profile: tracker interval and upload interval in seconds, tracker distance in metres
 * and direction change in degrees.
 */
public class SettingsProfile implements Serializable {
    private final int id;
    private final String name;
    private final int trackerInterval;
    private final int trackerDistance;
    private final int trackerDirectionChange;
    private final int uploadInterval;

    /**
     * Parameter order matches SetProfileHandler's fields 4 to 9: for example 2, City, 30, 100, 45,
     * 60 gives profile 2 named City with 30 s tracking, 100 m distance, 45 degrees and 60 s
     * upload.
     */
    public SettingsProfile(int id, String name, int trackerInterval, int trackerDistance,
                           int trackerDirectionChange, int uploadInterval) {
        this.id = id;
        this.name = name;
        this.trackerInterval = trackerInterval;
        this.trackerDistance = trackerDistance;
        this.trackerDirectionChange = trackerDirectionChange;
        this.uploadInterval = uploadInterval;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getTrackerInterval() {
        return trackerInterval;
    }

    public int getTrackerDistance() {
        return trackerDistance;
    }

    public int getTrackerDirectionChange() {
        return trackerDirectionChange;
    }

    public int getUploadInterval() {
        return uploadInterval;
    }
}
