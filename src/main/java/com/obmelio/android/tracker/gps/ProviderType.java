/*
 * Kinds of location source that a track point can be tagged with.
 */
package com.obmelio.android.tracker.gps;

public enum ProviderType
{
    GPS,
    NETWORK,
    CELL,
    UNKNOWN
}
