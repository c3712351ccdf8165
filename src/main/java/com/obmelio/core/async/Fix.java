/*
 * Holds a TrackPoint together with an ICallback; both are public final fields set only by the
 * constructor.
 */
package com.obmelio.core.async;

import com.obmelio.core.TrackPoint;

public class Fix {
    public final TrackPoint trackPoint;
    public final ICallback callback;

    public Fix(TrackPoint trackPoint, ICallback callback) {
        this.trackPoint = trackPoint;
        this.callback = callback;
    }
}
