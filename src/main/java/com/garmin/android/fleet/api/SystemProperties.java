package com.garmin.android.fleet.api;

import android.os.Bundle;

import java.util.Collections;
import java.util.Set;

/**
 * Wrapper class for getting all of the currently available system properties.
 *
 * New properties may be added to the SMM over time and therefore this API should not break as
 * new values are added to the system properties.
 */
public class SystemProperties {
    private Bundle properties;

    /**
     * Constructor that wraps the set of available properties.
     * 
     * @param properties of available properties.
     */
    public SystemProperties(Bundle properties) {
        // The bundle is kept as passed, not copied. A null bundle is accepted here, but
        // getProperty and getPropertyKeys then throw NullPointerException.
        this.properties = properties;
    }

    /**
     * Get a property as a string.
     * 
     * @param key of the property to get.
     * @return String value of the key. Returns null if the keyword does not exist.
     */
    public String getProperty(String key) {
        // Bundle.getString returns null both when the key is absent and when its value is not a
        // String.
        return properties.getString(key);
    }

    /**
     * Get a set of all the keys that are available.
     *
     * @return Set<String> of all the available keys
     */
    public Set<String> getPropertyKeys() {
        // Don't let them modify the underlying set.
        return Collections.unmodifiableSet(properties.keySet());
    }
}
