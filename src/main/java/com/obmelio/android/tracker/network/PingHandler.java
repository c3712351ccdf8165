/*
 * Acknowledges a _Ping command from the server by marking the service as running through the
 * connection-state configurer and logging the ping, and always reports the command handled.
 */
package com.obmelio.android.tracker.network;

import com.obmelio.android.tracker.data.IConnectionStateConfigurer;
import com.obmelio.core.command.TrackerCommand;
import com.obmelio.core.logging.ILogger;
import com.obmelio.core.network.ITrackerCommandHandler;

public class PingHandler implements ITrackerCommandHandler {

    private final ILogger logger;
    private final IConnectionStateConfigurer connectionStateConfigurer;

    public PingHandler(ILogger logger, IConnectionStateConfigurer connectionStateConfigurer) {
        this.logger = logger;
        this.connectionStateConfigurer = connectionStateConfigurer;
    }

    @Override
    public boolean doesHandleCommand(TrackerCommand command) {
        // Only the exact, case-sensitive action _Ping matches.
        return command.getAction().equals("_Ping");
    }

    @Override
    public boolean handle(TrackerCommand command) {
        connectionStateConfigurer.serviceRunning();

        logger.v("PingHandler", "Received Ping from server.");

        return true;
    }
}
