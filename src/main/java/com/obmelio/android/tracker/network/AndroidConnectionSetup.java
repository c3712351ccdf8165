/*
 * Pairs the phone with the server over streams supplied by the caller: it writes one $FRPAIR
 * sentence holding the phone number and the IMEI, waits for one reply, and reports success only
 * when that reply's command is $FRPRS. Any exception along the way is logged and turned into
 * false, so callers see only a yes or no.
 */
package com.obmelio.android.tracker.network;

import com.obmelio.core.logging.ILogger;
import com.obmelio.core.network.IConnectionSetup;
import com.obmelio.core.network.IProvideStreams;
import com.obmelio.core.nmea.SentenceBuilder;
import com.obmelio.core.nmea.SentenceParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AndroidConnectionSetup implements IConnectionSetup {
    private static final String TAG = "AndroidConnectionSetup";

    private final String phoneNumber;
    private final String IMEI;
    private final ILogger logger;

    public AndroidConnectionSetup(String phoneNumber, String IMEI, ILogger logger) {
        this.phoneNumber = phoneNumber;
        this.IMEI = IMEI;

        this.logger = logger;
    }

    @Override
    public boolean performRegistration(IProvideStreams streams) {
        try {
            OutputStream os = new BufferedOutputStream(streams.getOutputStream());
            InputStream is = new BufferedInputStream(streams.getInputStream());

            // Send registration message out to ObmeLio.
            SentenceBuilder pairingMessage = new SentenceBuilder();
            pairingMessage.setCommand("$FRPAIR");
            pairingMessage.setField(1, phoneNumber); // Phone number goes first.
            pairingMessage.setField(2, IMEI); // IMEI goes second.

            os.write(pairingMessage.toSentence().toByteArray());
            // The output is buffered, so without this flush the pairing sentence could stay in
            // memory while the read below waits for a reply.
            os.flush();

            // read response
            byte[] recvBuffer = new byte[1024];
            // Starting at zero means a failed read leaves the parser with no bytes to parse.
            int read = 0;
            try {
                // Only one read is made, so only what arrives in that read (up to 1024 bytes) is
                // parsed. A read failure is only logged, and parsing still runs on what was read.
                read = Math.max(0, is.read(recvBuffer));
            } catch (IOException e) {
                if (e.getMessage() != null) {
                    logger.v(TAG, e.getMessage());
                }
            }

            SentenceParser parser = new SentenceParser();
            // Replies without a checksum are still accepted.
            parser.setChecksumMandatory(false);

            parser.write(recvBuffer, 0, read);
            com.obmelio.core.nmea.Sentence response = parser.nextSentence();

            if (response.getCommand().equals("$FRPRS")) {
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            // Failures from building or writing the sentence, parsing the reply or reading its
            // command all end here, and registration then counts as failed.
            logger.e(TAG, e.getMessage());
            return false;
        }
    }
}
