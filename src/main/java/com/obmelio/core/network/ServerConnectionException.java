/*
 * Checked exception for server connection failures, built with or without a detail message.
 */
package com.obmelio.core.network;

public class ServerConnectionException extends Exception {

    public ServerConnectionException(String detailMessage) {
        super(detailMessage);
    }

    public ServerConnectionException() {
        super();
    }
}
