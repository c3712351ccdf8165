/*
 * Tests SetProfileHandler against a mocked settings manager. A _SetProfile command with all six
 * values present and numeric is accepted and passed on as one SettingsProfile. A command that is
 * short or holds a word where a number belongs is refused, and setProfile is never called for it.
 */
package com.obmelio.core.tests.settings;

import com.obmelio.core.command.CommandDirection;
import com.obmelio.core.command.TrackerCommand;
import com.obmelio.core.logging.ILogger;
import com.obmelio.core.settings.ISettingsManager;
import com.obmelio.core.settings.SetProfileHandler;
import com.obmelio.core.settings.SettingsProfile;

import org.junit.Test;
import org.mockito.ArgumentCaptor;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

public class when_using_set_profile_handler {
    /**
     * Builds an incoming _SetProfile command that stores each value under its position plus 4 as
     * the key, so command("3", "City") gives {"4": "3", "5": "City"}.
     */
    private TrackerCommand command(String... values) {
        Map<String, String> params = new HashMap<String, String>();
        for (int i = 0; i < values.length; i++) {
            params.put(Integer.toString(i + 4), values[i]);
        }
        return new TrackerCommand("_SetProfile", CommandDirection.Incoming, params);
    }

    @Test
    public void a_set_profile_command_applies_the_profile() {
        ISettingsManager settingsManager = mock(ISettingsManager.class);
        SetProfileHandler handler = new SetProfileHandler(mock(ILogger.class), settingsManager);
        // In order, the values become the id, name, tracker interval, tracker distance, direction
        // change and upload interval, as the asserts below check.
        TrackerCommand command = command("3", "City", "30", "100", "20", "60");

        assertTrue(handler.doesHandleCommand(command));
        assertTrue(handler.handle(command));

        // The captor takes the profile passed to setProfile, and verify fails unless setProfile
        // was called exactly once.
        ArgumentCaptor<SettingsProfile> profile = ArgumentCaptor.forClass(SettingsProfile.class);
        verify(settingsManager).setProfile(profile.capture());
        assertEquals(3, profile.getValue().getId());
        assertEquals("City", profile.getValue().getName());
        assertEquals(30, profile.getValue().getTrackerInterval());
        assertEquals(100, profile.getValue().getTrackerDistance());
        assertEquals(20, profile.getValue().getTrackerDirectionChange());
        assertEquals(60, profile.getValue().getUploadInterval());
    }

    @Test
    public void missing_or_non_numeric_values_are_refused() {
        ISettingsManager settingsManager = mock(ISettingsManager.class);
        SetProfileHandler handler = new SetProfileHandler(mock(ILogger.class), settingsManager);

        // The first command has only three of the six values, and the second has a word where the
        // tracker interval is expected; both must be refused without touching the settings
        // manager.
        assertFalse(handler.handle(command("3", "City", "30")));
        assertFalse(handler.handle(command("3", "City", "fast", "100", "20", "60")));
        verify(settingsManager, never()).setProfile(any(SettingsProfile.class));
    }
}
