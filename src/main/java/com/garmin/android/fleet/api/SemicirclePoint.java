package com.garmin.android.fleet.api;

/**
 * SemicirclePoint represents a GPS coordinates or point location using semicircles.
 * A semicircle is defined as 180/2^31 degrees.
 *
 */
public class SemicirclePoint {
    // latitude bounds in degrees
    private static final double MAX_NUM_DEGREES_LAT = 90;
    private static final double MIN_NUM_DEGREES_LAT = MAX_NUM_DEGREES_LAT * -1;
    // all edges of the world are 180 degrees away from (0,0);
    private static final double MAX_NUM_DEGREES = 180;
    private static final double MIN_NUM_DEGREES = MAX_NUM_DEGREES * -1;
    // this is the scale for the latitude and longitude
    private static final int MAX_LAT_SEMICIRCLES = 1073741824;
    /**
     * 2^31 semicircles span 180 degrees, so 2^30 = 1073741824 is exactly 90 degrees of latitude.
     */
    private static final int MIN_LAT_SEMICIRCLES = MAX_LAT_SEMICIRCLES * -1;
    /**
     * Integer.MAX_VALUE, 2^31 - 1, sits just under +180 degrees. Its negation, -2147483647, does
     * not overflow and excludes Integer.MIN_VALUE.
     */
    private static final int MAX_LON_SEMICIRCLES = Integer.MAX_VALUE;
    private static final int MIN_LON_SEMICIRCLES = MAX_LON_SEMICIRCLES * -1;

    private final int latitude;
    private final int longitude;

    /**
     * Constructor to create a SemicirclePoint instance with a set latitiude and longitude in semicircles.
     * 
     * @param latitude int semicircle latitude of valid range: -1073741824 to 1073741824
     * @param longitude int semicircle longitude of valid range: -2147483647 to 2147483647
     * @see Integer#MAX_VALUE
     */
    public SemicirclePoint(int latitude, int longitude) {
        // Latitude is clamped to ±1073741824. Longitude is clamped only at the low end because no
        // int exceeds the upper bound. For example, Integer.MIN_VALUE becomes -2147483647.
        if (latitude > MAX_LAT_SEMICIRCLES) {
            latitude = MAX_LAT_SEMICIRCLES;
        } else if (latitude < MIN_LAT_SEMICIRCLES) {
            latitude = MIN_LAT_SEMICIRCLES;
        }
        if (longitude < MIN_LON_SEMICIRCLES) {
            longitude = MIN_LON_SEMICIRCLES;
        }

        this.latitude = latitude;
        this.longitude = longitude;
    }


    /**
     * Factory to create a {@code SemicirclePoint} instance using the passed latitude and longitude
     * values in degrees.
     * 
     * <p>
     * Values which exceed {@link #MAX_NUM_DEGREES}, 
     * {@link #MAX_NUM_DEGREES_LAT} or their negative counterparts are set to the corresponding
     * boundary value.
     * </p>
     * 
     * @param latitudeDegrees the latitude values in degrees of valid range [{@value #MIN_NUM_DEGREES_LAT}, {@value #MAX_NUM_DEGREES_LAT}]
     * @param longitudeDegrees the longitude values in degrees of valid range [{@value #MIN_NUM_DEGREES}, {@value #MAX_NUM_DEGREES}]
     * @return A {@code SemicirclePoint} instance for the given coordinates
     * @see #MAX_NUM_DEGREES_LAT
     * @see #MAX_NUM_DEGREES
     */
    public static SemicirclePoint fromDegrees(double latitudeDegrees, double longitudeDegrees) {
        // Degrees are clamped before conversion so the products stay inside int range. The
        // conversion then truncates toward zero. For example, 45 degrees gives 45 * 11930464.7056
        // ≈ 536870911.75, stored as 536870911.
        if (longitudeDegrees > MAX_NUM_DEGREES) {
            longitudeDegrees = MAX_NUM_DEGREES;
        } else if (longitudeDegrees < MIN_NUM_DEGREES) {
            longitudeDegrees = MIN_NUM_DEGREES;
        }
        if (latitudeDegrees > MAX_NUM_DEGREES_LAT) {
            latitudeDegrees = MAX_NUM_DEGREES_LAT;
        } else if (latitudeDegrees < MIN_NUM_DEGREES_LAT) {
            latitudeDegrees = MIN_NUM_DEGREES_LAT;
        }

        return new SemicirclePoint(degreesToSemicircles(latitudeDegrees), degreesToSemicircles(longitudeDegrees));
    }


    /** 
     * Utility to return the value in degrees for a latitude or longitude expressed in semicircles.
     * 
     * @param semicircles the coordinate expressed as semicircles
     * @return the coordinate in degrees
     */
    public static double semicirclesToDegrees(int semicircles) {
        // The literal '8.381903175442434e-08' equals (180 / Math.pow(2, 31))
        return semicircles * 8.381903175442434e-08;
    }

    /** 
     * Returns the latitude in semicircles.
     * 
     * @return the latitude in semicircles
     */
    public int getLatitude() {
        return this.latitude;
    }

    /** Returns the longitude in semicircles.
     * 
     * @return the longitude in semicircles
     */
    public int getLongitude() {
        return this.longitude;
    }

    /** Returns a print of this instance */
    @Override
    public String toString() {
        // Prints raw semicircles, not degrees.
        return "SemicirclePoint( " + getLatitude() + ", " + getLongitude() + ")";
    }

    /** Utility to return the latitude or longitude value in semicircles for a lat/lon expressed in degrees. 
     * 
     * @param degrees  the GPS coordinate in degrees. Expected range [{@value #MIN_NUM_DEGREES},{@value #MAX_NUM_DEGREES}]
     * @return the coordinate in semicircles
     */
    public static int degreesToSemicircles(double degrees) {
      
        // The literal '1.1930464705555556E7' equals (2^31 / 180)
        return ((int) (degrees * 1.1930464705555556E7));
    }
    
}
