package com.obmelio.core.settings;

import com.obmelio.core.StoredTrackpoint;
import com.obmelio.core.TrackPoint;

import java.util.List;

/**
 * storeTrackpoint returns the id that removeTrackpoint takes once the point is uploaded.
 */
public interface ITrackpointStorage {
    String storeTrackpoint(TrackPoint trackPoint);
    void removeTrackpoint(String id);
    List<StoredTrackpoint> getStoredTrackpoints();
}
