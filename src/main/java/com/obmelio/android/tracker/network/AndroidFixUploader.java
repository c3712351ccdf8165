package com.obmelio.android.tracker.network;

import com.obmelio.core.TrackPoint;
import com.obmelio.core.async.Fix;
import com.obmelio.core.async.ICallback;
import com.obmelio.core.logging.ILogger;
import com.obmelio.core.network.ConnectionManager;
import com.obmelio.core.network.IUploader;
import com.obmelio.core.network.InvalidEndpointException;
import com.obmelio.core.network.OutgoingCommand;
import com.obmelio.core.nmea.NmeaBuildException;
import com.obmelio.core.nmea.Sentence;
import com.obmelio.core.nmea.SentenceBuilder;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Turns each Fix into a $FRCMD _SendMessage sentence and queues it on the connection manager with
 * that fix's own callback.
 */
public class AndroidFixUploader implements IUploader<Fix> {
    private final ConnectionManager connectionManager;
    private final ILogger logger;
    private final String phoneIdentifier;

    public AndroidFixUploader(ConnectionManager connectionManager, ILogger logger, String phoneIdentifier) {
        this.connectionManager = connectionManager;
        this.logger = logger;
        this.phoneIdentifier = phoneIdentifier;
    }

    @Override
    public void uploadCollection(Fix[] items) {
        final int totalItems = items.length;
        for (int i = 0; i < totalItems; i++) {
            final Fix item = items[i];
            // Null entries are skipped, so an empty slot does not stop the rest of the batch.
            if (item == null) continue;

            final TrackPoint trackPoint = item.trackPoint;
            final ICallback callback = item.callback;

            // A fix that cannot be built or queued fails alone: its callback hears of it and the
            // rest of the batch still goes.
            try {
	            SentenceBuilder builder = new SentenceBuilder();
                builder.setCommand("$FRCMD");
                builder.setField(1, phoneIdentifier);
                builder.setField(2, "_SendMessage");

	            // For latitude and longitude take raw value from TrackPoint instead of formatted string.
	            builder.setField(4,  SentenceBuilder.buildNmeaCoordinate(trackPoint.rawLatitude, 4, 5));
	            // The coordinate is sent without a sign and the hemisphere letter carries it. An
	            // exact 0.0 counts as N, and likewise as E below.
	            builder.setField(5, trackPoint.rawLatitude < 0.0 ? "S" : "N");
	            builder.setField(6, SentenceBuilder.buildNmeaCoordinate(trackPoint.rawLongitude, 5, 5));
	            builder.setField(7, trackPoint.rawLongitude < 0.0 ? "W" : "E");

                // Set the altitude.
                builder.setField(8, SentenceBuilder.buildNmeaDouble(trackPoint.altitude, 0, 1));

                /*
                 * Speed given to the initial constructor is in meters per second, but has to be sent out in knots,
                 * so the conversion has to be applied here.
                 */
	            double speed = trackPoint.speed;
	            // This converts m/s to knots. Example: 10 m/s × 1.9438444924406 ≈ 19.44 knots.
	            speed *= 1.9438444924406;
	            builder.setField(9, SentenceBuilder.buildNmeaDouble(speed, 0, 3));

	            builder.setField(10, SentenceBuilder.buildNmeaDouble(trackPoint.bearing, 0, 1));

                // Provide date and time.
	            builder.setField(11, SentenceBuilder.buildNmeaDate(trackPoint.time));
	            builder.setField(12, SentenceBuilder.buildNmeaTime(trackPoint.time));

                // Set the validity of the data: 1 - valid, 0 - not valid.
	            builder.setField(13, trackPoint.isValidTrackPoint ? 1 : 0);

                // Add custom parameters.
	            int setFieldIndex = 14;
	            // Custom fields fill from 14 upward with no gaps. An accuracy of 0.0 is treated as
	            // absent, and then the signals start at 14.
	            if (trackPoint.hasAccuracy && trackPoint.accuracy != 0.0) {
                    builder.setField(setFieldIndex, "Accuracy=" + trackPoint.accuracy);
                    setFieldIndex++;
	            }

	            // Signals go out one key=value per field, in the map's iteration order.
	            if (trackPoint.hasSignals() && trackPoint.signals != null) {
                    for (Map.Entry<String, String> pair : trackPoint.signals.entrySet()) {
                        builder.setField(setFieldIndex, pair.getKey() + "=" + pair.getValue());
                        setFieldIndex++;
	                    }
                }

                Sentence s = builder.toSentence();
                // Each fix is sent as its own command, so each callback only tracks its own fix.
                connectionManager.sendCommand(new OutgoingCommand(s, true, callback));
            } catch (InvalidEndpointException e) {
                logger.e("Android Fix Uploader", e.getMessage());
                if (callback != null) callback.completed(false);
            } catch (UnsupportedEncodingException e) {
                logger.e("Android Fix Uploader", e.getMessage());
                if (callback != null) callback.completed(false);
            } catch (NmeaBuildException e) {
                logger.e("Android Fix Uploader", e.getMessage());
                if (callback != null) callback.completed(false);
            }
        }
    }
}
