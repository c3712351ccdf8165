/*
 * Reconnects, declaring ServerConnectionException for the failure case.
 */
package com.obmelio.core.network;

public interface IReconnector {
    void reconnect() throws ServerConnectionException;
}
