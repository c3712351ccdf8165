package com.garmin.android.fleet.api;

/**
 * Breadcrumb encapsulates the current location, speed and heading of the smart device.
 *
 */
public final class Breadcrumb {

    /** Use this value to convert from meters per second to miles per hour. */
    public static final float SPEED_MPS_TO_MPH = 2.23694f;

    /** Use this value to convert from meters per second to kilometers per hour. */
    public static final float SPEED_MPS_TO_KPH = 3.6f;

    /** The current location of the smart device. */
    private final SemicirclePoint   location;
    /** The current speed of the smart device in meters/second. */
    private final float             speed;
    /** The current heading, in degrees, of the smart device. */
    private final int               heading;
    /** Time the position was obtained stored as UTC milliseconds since 1970. */
    private final long              timeStamp;


    /**
     * Default constructor of a Breadcrumb object.
     */
    public Breadcrumb() {
        // All fields are zero: the point (0, 0), no speed, heading 0 and a time stamp of 0 ms
        // since 1970.
        this.location = new SemicirclePoint(0,0);
        this.speed = 0;
        this.heading = 0;
        this.timeStamp = 0;
    }

    /**
     * Constructor for creating a breadcrumb instance for a given location, speed and heading..
     * 
     * @param location  SemicirclePoint the location of the smart device belongs to.
     * @param speed float the speed of the smart device in meters/second.
     * @param heading int the heading in degrees of the smart device.
     * @param timeStamp  UTC time in millisecond when the position was obtained.
    */
    public Breadcrumb(SemicirclePoint location, float speed, int heading, long timeStamp) {
        // Values are stored as given, with no check. A null location is kept and prints as "null"
        // in toString. Heading is not wrapped into 0..359. Speed converts with the constants
        // above, for example 10 m/s * 3.6 = 36 km/h, or 10 * 2.23694 ≈ 22.37 mph.
        this.location = location;
        this.speed = speed;
        this.heading = heading;
        this.timeStamp = timeStamp;
    }

    /**
     *  Returns the heading of the smart device in degrees.
     *
     * @return int the heading of the smart device.
     */
    public int getHeading() {
        return heading;
    }

    /**
     *  Returns the location represented by the breadcrumb.
     *
     * @return SemicirclePoint the location stored in the breadcrumb.
     */
    public SemicirclePoint getLocation() {
        return location;
    }

    /**
     *  Returns the speed of the smart device in meters/second.
     *
     * @return float the speed of the smart device.
     */
    public float getSpeed() {
        return speed;
    }

    /**
     *  Returns the time when the position was obtained expressed in UTC milliseconds since 1970.
     *  
     *  @return long the UTC time in milliseconds since 1970 for the Breadcrumb instance.
     */
    public long getTimeStamp() {
        return timeStamp;
    }
    /**
     * toString override to display the location, speed and heading for a Breadcrumb instance.
     */
    public String toString() {
        // The time stamp is not included in this text.
        return "Breadcrumb(" + location + ", speed: " + speed + ", heading: " + heading + ")";
    }
}
