/*
 * Enumerates the results IConnectionInformation.isSocketConnected can report for a socket.
 */
package com.obmelio.core.network;

public enum ConnectivityStatus {
    CONNECTED, NOT_AUTHENTICATED, UNKNOWN_RESPONSE, NO_RESPONSE, FATAL_ERROR
}
