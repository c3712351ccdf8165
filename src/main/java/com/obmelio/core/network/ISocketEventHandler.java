/*
 * Receives socket lifecycle notifications such as connect, disconnect, timeout, failures, no
 * server found and registration completed.
 */
package com.obmelio.core.network;

public interface ISocketEventHandler {

    void connected();

    void disconnected();

    void timeout();

    void fatalDisconnect();

    void failedConnect();

    void failedReconnect();

    void noServerFound();
    
    void registrationCompleted();
}
