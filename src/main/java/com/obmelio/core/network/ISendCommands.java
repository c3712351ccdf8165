/*
 * Sends an OutgoingCommand and may throw an endpoint or connection exception.
 */
package com.obmelio.core.network;

public interface ISendCommands {
    void sendCommand(OutgoingCommand outgoingCommand) throws InvalidEndpointException, ServerConnectionException;
}
