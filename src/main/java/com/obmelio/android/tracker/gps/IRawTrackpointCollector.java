package com.obmelio.android.tracker.gps;

import com.obmelio.core.TrackPoint;

/**
 * Takes the point and its provider as separate arguments, unlike IRawTrackpointCollator.
 */
public interface IRawTrackpointCollector {
    /**
     * Submits a raw track point from the given provider.
     * @param rawTrackPoint Raw Track Point gotten from the provider.
     * @param providerName the provider that gave the point
     */
    void submitRawTrackpoint(TrackPoint rawTrackPoint, ProviderType providerName);
}
