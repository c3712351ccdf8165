/*
 * Responds to an AuthError command from the server by clearing the stored pairing flag, logging
 * the reset, and returning true to mark the command handled.
 */
package com.obmelio.android.tracker.network;

import com.obmelio.android.tracker.storage.ITrackerSettings;
import com.obmelio.core.command.TrackerCommand;
import com.obmelio.core.logging.ILogger;
import com.obmelio.core.network.ITrackerCommandHandler;

public class AuthErrorRepairHandler implements ITrackerCommandHandler {

    private final ILogger logger;
    private final ITrackerSettings store;

    public AuthErrorRepairHandler(ILogger logger, ITrackerSettings store) {
        this.logger = logger;
        this.store = store;
    }

    @Override
    public boolean doesHandleCommand(TrackerCommand command) {
        // Matching is exact and case-sensitive, and any other action is declined.
        return command.getAction().equals("AuthError");
    }

    @Override
    public boolean handle(TrackerCommand command) {
        store.setPairState(false);
        logger.v("AuthErrorRepairHandler", "Reset pairing state after authentication error in an attempt to re-pair.");
        return true;
    }
}
