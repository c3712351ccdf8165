/*
 * Uploads images through ConnectionManager as one $FRCMD sentence each, with the phone identifier
 * in field 1, the _SendPicture action in field 2 and the image bytes as binary field 4, leaving
 * field 3 unset. The try wraps the whole loop, so an exception on one image logs its message and
 * ends the call; images after it in the array are not sent.
 */
package com.obmelio.android.tracker.camera;

import com.obmelio.core.logging.ILogger;
import com.obmelio.core.network.ConnectionManager;
import com.obmelio.core.network.IUploader;
import com.obmelio.core.network.InvalidEndpointException;
import com.obmelio.core.network.OutgoingCommand;
import com.obmelio.core.nmea.NmeaBuildException;
import com.obmelio.core.nmea.SentenceBuilder;

import java.io.UnsupportedEncodingException;

/**
 * Sends each image as one $FRCMD _SendPicture sentence, the image bytes in field 4.
 */
public class AndroidPhotoUploader implements IUploader<byte[]> {
    private final ConnectionManager connectionManager;
    private final ILogger logger;
    private final String phoneIdentifier;

    public AndroidPhotoUploader(ConnectionManager connectionManager, ILogger logger, String phoneIdentifier) {
        this.connectionManager = connectionManager;
        this.logger = logger;
        this.phoneIdentifier = phoneIdentifier;
    }

    @Override
    public void uploadCollection(byte[][] images) {
        try {
            for (byte[] image : images) {
                // Null entries are skipped without a message.
                if (image == null) continue;

                // A fresh builder per image keeps fields from one sentence out of the next.
                SentenceBuilder builder = new SentenceBuilder();
                builder.setCommand("$FRCMD");
                builder.setField(1, phoneIdentifier);
                builder.setField(2, "_SendPicture");
                builder.setBinaryField(4, image);

                connectionManager.sendCommand(new OutgoingCommand(builder.toSentence(), true, null));
            }
        } catch (InvalidEndpointException e) {
            logger.e("Android Photo Uploader", e.getMessage());
        } catch (UnsupportedEncodingException e) {
            logger.e("Android Photo Uploader", e.getMessage());
        } catch (NmeaBuildException e) {
            logger.e("Android Photo Uploader", e.getMessage());
        }
    }
}
