package com.obmelio.core.network;

public interface IFMIServer {

    void setCallback(FmiCallback callback);
    void send(byte[] message, boolean requestReply, String destination) throws InvalidEndpointException;

    /**
     * Incoming raw bytes arrive here; the method is spelled recieve, and implementations must
     * match that spelling.
     */
    interface FmiCallback {
        void recieve(byte[] message);
    }
}
