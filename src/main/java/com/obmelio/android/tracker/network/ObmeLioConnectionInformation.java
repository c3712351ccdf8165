/*
 * Checks whether a socket carries traffic by writing an inline _Ping $FRCMD sentence tagged with
 * the IMEI and reading one reply. A reply whose command is $FRRET yields CONNECTED. No reply, any
 * other reply, or an I/O failure yields NO_RESPONSE, and failing to build the ping yields
 * FATAL_ERROR. The class also reports the IMEI as its credential, while username and password are
 * always null.
 */
package com.obmelio.android.tracker.network;

import com.obmelio.core.logging.ILogger;
import com.obmelio.core.network.ConnectivityStatus;
import com.obmelio.core.network.IConnectionInformation;
import com.obmelio.core.nmea.NmeaBuildException;
import com.obmelio.core.nmea.Sentence;
import com.obmelio.core.nmea.SentenceBuilder;
import com.obmelio.core.nmea.SentenceParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class ObmeLioConnectionInformation implements IConnectionInformation {

    private final ILogger logger;
    private final String IMEI;

    public ObmeLioConnectionInformation(ILogger logger, String IMEI) {
        this.logger = logger;
        this.IMEI = IMEI;
    }

    @Override
    public ConnectivityStatus isSocketConnected(Socket s) {
        try {
            OutputStream os = new BufferedOutputStream(s.getOutputStream());
            InputStream is = new BufferedInputStream(s.getInputStream());

            SentenceBuilder b = new SentenceBuilder();
            b.setCommand("$FRCMD");
            b.setField(1, IMEI);
            b.setField(2, "_Ping");
            b.setField(3, "Inline");

            Sentence ping = b.toSentence();

            os.write(ping.toByteArray());
            // The flush pushes the buffered ping onto the socket before the read blocks waiting
            // for a reply.
            os.flush();

            // read response
            byte[] recvBuffer = new byte[1024];

            // read returns -1 at end of stream, so clamping to 0 hands the parser an empty range
            // instead, and a closed socket ends as NO_RESPONSE.
            int read = Math.max(0, is.read(recvBuffer));

            SentenceParser p = new SentenceParser();
            p.setChecksumMandatory(false);

            p.write(recvBuffer, 0, read);

            Sentence response = p.nextSentence();

            // A missing sentence and a reply with a different command both fall through to
            // NO_RESPONSE.
            if (response != null && response.getCommand().equals("$FRRET")) {
                logger.v(getClass().getSimpleName(), "Socket passed for verification can send and receive traffic.");

                return ConnectivityStatus.CONNECTED;
            }
            logger.v(getClass().getSimpleName(), "Socket passed for verification could not send and receive traffic.");

            return ConnectivityStatus.NO_RESPONSE;

        } catch (IOException e) {
            logger.v(getClass().getSimpleName(), "Failed to ever connected to socket on attempt.");

            return ConnectivityStatus.NO_RESPONSE;
        } catch (NmeaBuildException e) {
            // Apart from the IMEI the ping's fields are fixed, so a build failure is treated as
            // fatal rather than as a connectivity problem.
            logger.wtf(getClass().getSimpleName(), "Failed to parse hardcoded _Ping message. Immediately investigate.");

            return ConnectivityStatus.FATAL_ERROR;
	    }
    }

    @Override
    public String getUsername() {
        return null;
    }

    @Override
    public String getPassword() {
        return null;
    }

    @Override
    public String getIMEI() {
        return IMEI;
    }
}
