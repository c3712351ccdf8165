/*
 * Sends raw byte messages to a named destination and delivers incoming bytes through the callback
 * passed to setCallback.
 */
package com.obmelio.core.network;

public interface IFMIServer {

    void setCallback(FmiCallback callback);
    void send(byte[] message, boolean requestReply, String destination) throws InvalidEndpointException;

    /**
     * Incoming raw bytes arrive here.
     */
    interface FmiCallback {
        void receive(byte[] message);
    }
}
