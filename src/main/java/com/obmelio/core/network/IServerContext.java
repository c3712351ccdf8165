/*
 * Holds an optional ServerEndpoint, and hasServerEndpoint tells whether one is set before
 * getServerEndpoint is called.
 */
package com.obmelio.core.network;

import com.obmelio.core.ServerEndpoint;

public interface IServerContext {

    boolean hasServerEndpoint();

    ServerEndpoint getServerEndpoint();
    void setServerEndpoint(ServerEndpoint serverEndpoint);
    void wipeServerEndpoint();
}
