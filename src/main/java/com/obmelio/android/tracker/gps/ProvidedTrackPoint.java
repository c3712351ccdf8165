/*
 * Pairs a TrackPoint with the ProviderType of its source; neither field can be reassigned.
 */
package com.obmelio.android.tracker.gps;

import com.obmelio.core.TrackPoint;

public class ProvidedTrackPoint
{
    public final TrackPoint trackPoint;
    public final ProviderType type;

    public ProvidedTrackPoint(TrackPoint trackPoint, ProviderType type)
    {
        this.trackPoint = trackPoint;
        this.type = type;
    }
}
