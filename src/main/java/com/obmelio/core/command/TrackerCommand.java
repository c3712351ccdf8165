/*
 * Holder for a tracker command's action name, its direction and its map of string parameters. All
 * three are set in the constructor, and the getters return them as stored.
 */
package com.obmelio.core.command;

import java.util.Map;

public class TrackerCommand
{
    private final String action;
    private final CommandDirection direction;
    private final Map<String, String> params;

    public TrackerCommand(String action, CommandDirection direction, Map<String, String> params) {
        this.action = action;
        this.direction = direction;
        this.params = params;
    }

    public String getAction() {
        return this.action;
    }

    public CommandDirection getDirection() {
        return this.direction;
    }

    public Map<String, String> getParameters() {
        return this.params;
    }

    /**
     * Returns null when the map is null, when the name is absent, or when the map's get throws
     * (for instance a map that rejects a null key). Otherwise it returns the mapped value.
     */
    public String getParameter(String name) {
        String result = null;
        if (this.params == null)
            return result;

        try {
            result = params.get(name);
        } catch (Exception e) {
            return null;
        }
        return result;
    }
}
