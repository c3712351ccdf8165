/*
 * Supplies the username, password and IMEI and reports a socket's ConnectivityStatus.
 */
package com.obmelio.core.network;

import java.net.Socket;

public interface IConnectionInformation {

    String getUsername();
    String getPassword();
    String getIMEI();

    ConnectivityStatus isSocketConnected(Socket socket);
}
