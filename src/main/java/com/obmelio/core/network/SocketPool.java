/*
 * Holds a single current socket and applies a read timeout to it. setSocket must come before
 * setSocketTimeout, because the timeout goes to whatever socket is stored.
 */
package com.obmelio.core.network;

import com.obmelio.core.logging.ILogger;

import java.net.Socket;
import java.net.SocketException;

public class SocketPool {

    private final ILogger logger;
    private Socket currentSocket;

    public SocketPool(ILogger logger) {
        this.logger = logger;
    }

    public Socket getSocket() {
        return currentSocket;
    }

    public void setSocket(Socket socket) {
        this.currentSocket = socket;
    }

    public void setSocketTimeout(int timeoutInSeconds) {
        try {
            // Converts seconds to milliseconds for setSoTimeout, so 30 becomes 30000. A
            // SocketException is logged and not rethrown.
            currentSocket.setSoTimeout(timeoutInSeconds * 1000);
        } catch (SocketException e) {
            logger.e("SocketPool", e.getMessage());
        }
    }
}
