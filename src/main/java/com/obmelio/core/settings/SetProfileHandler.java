/*
 * Implements ITrackerCommandHandler for the _SetProfile action: doesHandleCommand picks the
 * command and handle parses it into a SettingsProfile that it passes to the settings manager.
 * handle returns true only when the profile was stored.
 */
package com.obmelio.core.settings;

import com.obmelio.core.command.TrackerCommand;
import com.obmelio.core.logging.ILogger;
import com.obmelio.core.network.ITrackerCommandHandler;

/**
 * Turns a "_SetProfile" command into the current profile. Inline fields 4 to 9 hold id, name,
 * tracker interval, tracker distance, direction change and upload interval.
 */
public class SetProfileHandler implements ITrackerCommandHandler {
    private final String logTag = "SetProfileHandler";
    private final ILogger logger;
    private final ISettingsManager settingsManager;

    public SetProfileHandler(ILogger logger, ISettingsManager settingsManager) {
        this.logger = logger;
        this.settingsManager = settingsManager;
    }

    @Override
    public boolean doesHandleCommand(TrackerCommand command) {
        // Exact, case-sensitive match on the action string.
        return command.getAction().equals("_SetProfile");
    }

    @Override
    public boolean handle(TrackerCommand command) {
        // Only the name is checked for null here; a missing numeric field reaches Integer.parseInt
        // as null, which throws NumberFormatException and is caught below.
        if (command.getParameter("5") == null) {
            logger.w(logTag, "Profile command without a name.");
            return false;
        }
        try {
            SettingsProfile profile = new SettingsProfile(
                    Integer.parseInt(command.getParameter("4")),
                    command.getParameter("5"),
                    Integer.parseInt(command.getParameter("6")),
                    Integer.parseInt(command.getParameter("7")),
                    Integer.parseInt(command.getParameter("8")),
                    Integer.parseInt(command.getParameter("9")));
            // Reached only after all five numbers parse, so a bad command such as field 6 set to
            // abc leaves the previous profile in place.
            settingsManager.setProfile(profile);
            logger.v(logTag, "Profile " + profile.getId() + " (" + profile.getName() + ") applied.");
            return true;
        } catch (NumberFormatException e) {
            logger.w(logTag, "Profile command without valid values: " + e.getMessage());
            return false;
        }
    }
}
