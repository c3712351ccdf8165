/*
 * Defines string names for network status events in three groups: connection, registration and
 * commands. The fields are plain public statics, so code reads them directly and does not create
 * an instance.
 */
package com.obmelio.core.network;

public class NetworkStatus {

    //Connection started/ready
    public static String CONNECTION_ERROR = "ConnectionError";
    public static String RECONNECT_INTERVAL = "ReconnectInterval";
    public static String SOCKET_CONNECTED = "SocketConnected";
    public static String SOCKET_RECONNECTING = "SocketReconnecting";
    public static String SOCKET_CLOSED = "SocketClosed";
    public static String FAILED_TO_CONNECT = "FailedToConnect";

    //Registration
    public static String REGISTRATION_COMPLETED = "RegistrationCompleted";
    public static String INVALID_CREDENTIALS = "InvalidCredentials";

    //Commands
    public static String COMMAND_SENT = "CommandSent";
    public static String COMMAND_ACCEPTED = "CommandAccepted";
    public static String COMMAND_REJECTED = "CommandRejected";
}
