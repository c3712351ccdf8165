/*
 * Observes connection events, each given a name and a map of string details.
 */
package com.obmelio.core.network;

import java.util.Map;

public interface IWatchConnectionEvents {
    void event(String name, Map<String, String> info);
}
