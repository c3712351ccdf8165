/*
 * Pairs a trackpoint with the storage id used to remove it after a successful upload.
 */
package com.obmelio.core;

public class StoredTrackpoint {
    public StoredTrackpoint() {

    }

    public StoredTrackpoint(String id, TrackPoint trackpoint) {
        this.id = id;
        this.trackPoint = trackpoint;
    }

    public String id;
    public TrackPoint trackPoint;
}
