/*
 * Whole-buffer access to stored track points: update, read and wipe, writes returning a boolean.
 */
package com.obmelio.core.settings;

import com.obmelio.core.TrackPoint;

import java.util.List;

public interface IReliableTrackpointStorage {
    boolean updateBuffer(List<TrackPoint> trackPoints);
    List<TrackPoint> readBuffer();
    boolean wipeBuffer();
}
