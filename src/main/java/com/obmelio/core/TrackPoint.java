/*
 * Location sample with final fields: optional altitude, accuracy, bearing and speed, a time, a
 * validity flag and a map of string signals. The constructors turn a null optional reading into a
 * has-flag of false and a value of 0, and a null signal map into an empty one. Points that carry
 * only signals get coordinates 0,0 and validity false. Spherical methods give the central angle, a
 * scaled distance and an initial bearing between two points.
 */
package com.obmelio.core;

import com.esotericsoftware.kryo.serializers.DefaultSerializers;
import com.esotericsoftware.kryo.serializers.MapSerializer;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TrackPoint implements Serializable {
    public final double rawLatitude;
    public final double rawLongitude;
    public final double altitude;
    public final boolean hasAltitude;
    public final float accuracy;
    public final boolean hasAccuracy;
    public final float bearing;
    public final boolean hasBearing;
    public final float speed;
    public final boolean hasSpeed;
    public final Date time;
    public final boolean isValidTrackPoint;

    /**
     * Kryo serializes keys and values as strings and does not allow null keys.
     */
    @MapSerializer.BindMap(valueSerializer = DefaultSerializers.StringSerializer.class,
            valueClass = String.class,
            keySerializer = DefaultSerializers.StringSerializer.class,
            keyClass = String.class, keysCanBeNull = false)
    public final Map<String, String> signals;

    @Override
    public boolean equals(Object o) {
        boolean returnValue = false;

        if (o != null && o.getClass() == TrackPoint.class) {
            TrackPoint trackPoint;
            try {
                trackPoint = (TrackPoint) o;
                // Primitive == is used, so NaN never matches and 0.0 matches -0.0; has-flags and
                // signals are not compared, so an absent speed equals a speed of 0.
                returnValue = rawLatitude == trackPoint.rawLatitude && rawLongitude == trackPoint.rawLongitude &&
                        altitude == trackPoint.altitude && accuracy == trackPoint.accuracy && bearing == trackPoint.bearing
                        && speed == trackPoint.speed && (time == null ? trackPoint.time == null : time.equals(trackPoint.time)) && isValidTrackPoint == trackPoint.isValidTrackPoint;
            } catch (Exception ex) {
                returnValue = false;
            }
        }

        return returnValue;
    }

    public boolean hasSignals() {
        return signals.size() > 0;
    }

    public TrackPoint(double latitude, double longitude, Double altitude,
                      Float accuracy, Float bearing, Float speed, Date time, boolean isValidTrackPoint, Map<String, String> signals) {
        this.rawLatitude = latitude;
        this.rawLongitude = longitude;
        if (altitude != null) {
            hasAltitude = true;
            this.altitude = altitude;
        } else {
            hasAltitude = false;
            this.altitude = 0;
        }

        if (accuracy != null) {
            hasAccuracy = true;
            this.accuracy = accuracy;
        } else {
            hasAccuracy = false;
            this.accuracy = 0;
        }

        if (bearing != null) {
            hasBearing = true;
            this.bearing = bearing;
        } else {
            hasBearing = false;
            this.bearing = 0;
        }

        if (speed != null) {
            hasSpeed = true;
            this.speed = speed;
        } else {
            hasSpeed = false;
            this.speed = 0;
        }

        this.time = time;
        this.isValidTrackPoint = isValidTrackPoint;

        // The given map is kept by reference, not copied.
        if(signals != null) {
            this.signals = signals;
        } else {
            this.signals = new HashMap<String, String>();
        }
    }

    public TrackPoint(double latitude, double longitude, Double altitude,
                      Float accuracy, Float bearing, Float speed, Date time) {
        this(latitude, longitude, altitude, accuracy, bearing, speed, time, true, null);
    }

    public TrackPoint(Date time) {
        this(time, null);
    }

    public TrackPoint(Date time, Map<String, String> signals) {
        this(0, 0, null, null, null, null, time, false, signals);
    }

    public TrackPoint() {
        this(0, 0, null, null, null, null, null, false, null);
    }

    /**
     * Magnitude only; the sign goes to the orientation methods, e.g. -33.9 gives 33.9 and "S".
     * Zero counts as N or E.
     */
    public double getLatitude() {
        return Math.abs(rawLatitude);
    }

    public double getLongitude() {
        return Math.abs(rawLongitude);
    }

    public String getLatitudeOrientation() {
        return rawLatitude < 0 ? "S" : "N";
    }

    public String getLongitudeOrientation() {
        return rawLongitude < 0 ? "W" : "E";
    }

    /**
     * Haversine central angle in radians, with inputs in degrees. Example: (0,0) to (0,1) gives s1
     * = 0, s2 = sin(0.00873) and about 0.01745 rad, one degree.
     */
    public double radianDistance(TrackPoint trackPoint) {
        double longitude1 = this.rawLongitude / 180 * Math.PI;
        double longitude2 = trackPoint.rawLongitude / 180 * Math.PI;
        double latitude1 = this.rawLatitude / 180 * Math.PI;
        double latitude2 = trackPoint.rawLatitude / 180 * Math.PI;
        double s1 = Math.sin((latitude1 - latitude2) / 2);
        double s2 = Math.sin((longitude1 - longitude2) / 2);

        return 2.0d * Math.asin(Math.sqrt(s1 * s1 + Math.cos(latitude1) * Math.cos(latitude2) * (s2 * s2)));
    }

    public double distance(TrackPoint trackPoint) {
        // Scales the central angle by the fixed factor 6366710, so the unit follows that factor.
        return 6366710 * radianDistance(trackPoint);
    }

    /**
     * Initial course from this point toward the other, in degrees, found with the spherical law of
     * cosines.
     */
    public double relativeBearing(TrackPoint trackPoint) {
        double d = radianDistance(trackPoint);
        double relativeBearing = 0;
        // Points closer than 1e-16 rad count as the same point and give 0.
        if (d > 0.0000000000000001d) {
            double longitude1 = rawLongitude / 180 * Math.PI;
            double longitude2 = trackPoint.rawLongitude / 180 * Math.PI;
            double latitude1 = rawLatitude / 180 * Math.PI;
            double latitude2 = trackPoint.rawLatitude / 180 * Math.PI;

            double cosLatA = Math.cos(latitude1);
            double sinD = Math.sin(d);

            // At a pole this method cannot find the course: it gives 180 when this point's
            // latitude is positive and 0 otherwise.
            if (cosLatA < 0.0000000000000001d) {
                if (latitude1 > 0)
                    relativeBearing = 180;
            } else {
                double t = 0;
                if (cosLatA >= 0.0000000000000001d && sinD >= 0.0000000000000001d) {
                    double c = (Math.sin(latitude2) - Math.sin(latitude1) * Math.cos(d)) / (sinD * cosLatA);
                    // Rounding can push c just outside [-1, 1], where acos returns NaN; clamping
                    // keeps the result defined.
                    if (c <= -1d) {
                        c = -1d;
                    } else if (c >= 1d) {
                        c = 1d;
                    }
                    t = Math.acos(c);
                }

                // acos covers only 0 to π, so when the sine of the longitude difference is not
                // negative the angle is mirrored into the other half. Example: (0,0) to (0,1)
                // gives c = 0, t = π/2 and 90; due north gives c = 1, t = 0, mirrored to 360.
                if (Math.sin(longitude1 - longitude2) >= 0) {
                    t = 2 * Math.PI - t;
                }
                relativeBearing = t * (180 / Math.PI);
            }
        }

        return relativeBearing;
    }
}
