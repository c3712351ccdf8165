/*
 * Lets a handler say whether it takes a TrackerCommand, then handle it.
 */
package com.obmelio.core.network;

import com.obmelio.core.command.TrackerCommand;

public interface ITrackerCommandHandler {

    boolean doesHandleCommand(TrackerCommand command);
    boolean handle(TrackerCommand command);
}
