/*
 * Handles the server's reply to an uploaded position, which carries the _SendMessage action that
 * the fix uploader sends out. It marks the service running, restarts the heart service controller,
 * logs the reply and always reports the command handled.
 */
package com.obmelio.android.tracker.network;

import com.obmelio.android.tracker.data.IConnectionStateConfigurer;
import com.obmelio.android.tracker.services.IHeartServiceController;
import com.obmelio.core.command.TrackerCommand;
import com.obmelio.core.logging.ILogger;
import com.obmelio.core.network.ITrackerCommandHandler;

public class SendMessageHandler implements ITrackerCommandHandler {

    private final ILogger logger;
    private final IConnectionStateConfigurer connectionStateConfigurer;
    private final IHeartServiceController heartServiceController;

    public SendMessageHandler(ILogger logger, IConnectionStateConfigurer connectionStateConfigurer, IHeartServiceController heartServiceController) {
        this.logger = logger;
        this.connectionStateConfigurer = connectionStateConfigurer;
        this.heartServiceController = heartServiceController;
    }

    @Override
    public boolean doesHandleCommand(TrackerCommand command) {
        // Matching on the action name is exact and case-sensitive.
        return command.getAction().equals("_SendMessage");
    }

    @Override
    public boolean handle(TrackerCommand command) {
        connectionStateConfigurer.serviceRunning();
        // This runs on every matching reply, so each acknowledged upload restarts the heart
        // service.
        heartServiceController.restart();

        logger.v("SendMessageHandler", "Received position upload reply from server.");

        return true;
    }
}
