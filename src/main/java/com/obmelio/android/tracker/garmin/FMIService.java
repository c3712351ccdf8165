/*
 * Dispatches FMI_START_LISTEN and FMI_STOP_LISTEN from onStartCommand to startListening and
 * stopListening, which share the port field: non-null means a relay is running. startListening
 * opens the port, registers a ConnectionManager callback that writes server messages to the port,
 * and starts a reader thread that parses port bytes into packets and sends each one out. Both
 * methods are synchronized, so a start and a stop never interleave, and onDestroy stops the relay
 * as well.
 */
package com.obmelio.android.tracker.garmin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.garmin.android.comm.SerialPort;
import com.obmelio.android.tracker.GlobalApplication;
import com.obmelio.core.garmin.FMIPacket;
import com.obmelio.core.garmin.FMIParser;
import com.obmelio.core.logging.ILogger;
import com.obmelio.core.network.ConnectionManager;
import com.obmelio.core.network.IFMIServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Relays Garmin FMI frames between the device's serial port (fmi0) and the server: frames read
 * from the port go out as $FRTUN, and what the server tunnels back is written to the port.
 * TrackingService starts it with FMI_START_LISTEN and stops it with FMI_STOP_LISTEN.
 */
public class FMIService extends Service {
    private final String logTag = "FMIService";
    private ILogger logger;
    private ConnectionManager connectionManager;
    private SerialPort port;

    @Override
    public void onCreate() {
        super.onCreate();
        GlobalApplication app = GlobalApplication.get();
        logger = app.getLogger();
        connectionManager = app.getConnectionManager();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action falls through and does nothing.
        String action = intent != null ? intent.getAction() : null;

        if ("com.obmelio.android.tracker.action.FMI_START_LISTEN".equals(action)) {
            startListening();
        } else if ("com.obmelio.android.tracker.action.FMI_STOP_LISTEN".equals(action)) {
            stopListening();
        }

        // START_NOT_STICKY: if the process is killed, the service is not recreated until it is
        // started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopListening();
        super.onDestroy();
    }

    private synchronized void startListening() {
        // Already listening: the repeated start changes nothing.
        if (port != null) {
            return;
        }

        final InputStream fromDevice;
        final OutputStream toDevice;
        try {
            port = SerialPort.getSerialPort(this, SerialPort.SERIAL_PORT_FMI_CLIENT);
            port.open(getPackageName(), SerialPort.OPEN_OPTIONS_NONE, null, 5);
            fromDevice = port.getInputStream();
            toDevice = port.getOutputStream();
        } catch (Exception | NoClassDefFoundError e) {
            logger.e(logTag, "Could not open the FMI serial port: " + e.getMessage());
            // Cleared so a later start tries again and a stop has nothing to close.
            port = null;
            return;
        }

        connectionManager.setCallback(new IFMIServer.FmiCallback() {
            @Override
            public void receive(byte[] message) {
                try {
                    // Each server message is written and flushed to the port; a failed write is
                    // logged and the message dropped.
                    toDevice.write(message);
                    toDevice.flush();
                } catch (IOException e) {
                    logger.w(logTag, "Could not write to the FMI serial port: " + e.getMessage());
                }
            }
        });

        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                FMIParser parser = new FMIParser();
                // All reads feed one parser, and the inner loop takes every packet it yields
                // before reading again, so packets go out in the order they complete.
                byte[] buffer = new byte[1024];
                try {
                    int read;
                    while ((read = fromDevice.read(buffer)) != -1) {
                        parser.write(buffer, 0, read);
                        FMIPacket packet;
                        while ((packet = parser.nextPackage()) != null) {
                            connectionManager.send(packet.toByteArray(), packet.requiresAck(), logTag);
                        }
                    }
                } catch (IOException e) {
                    // An IOException ends the thread after a verbose log; the loop also ends when
                    // read returns -1.
                    logger.v(logTag, "FMI serial port read ended: " + e.getMessage());
                }
            }
        });
        reader.start();
        logger.v(logTag, "Listening on the FMI serial port.");
    }

    /**
     * Closing the port ends the reader. Nothing to do when nothing was started.
     */
    private synchronized void stopListening() {
        if (port == null) {
            return;
        }

        try {
            port.close();
        } catch (IOException e) {
            logger.w(logTag, "Could not close the FMI serial port: " + e.getMessage());
        }
        // Cleared even when close fails, so the next start opens the port afresh.
        port = null;
        logger.v(logTag, "Stopped listening on the FMI serial port.");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding: the service is driven only by start intents.
        return null;
    }
}
