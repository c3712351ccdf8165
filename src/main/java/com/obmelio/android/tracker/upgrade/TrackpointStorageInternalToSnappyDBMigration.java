/*
 * Moves trackpoints from the disk-backed storage into the Snappy-backed storage in one pass each
 * time it runs. run builds both storages, reads the disk buffer and stores each point in turn in
 * the Snappy storage; a null result from storing ends the pass by throwing. Any exception, from
 * reading or from storing, is caught and logged as an error instead of propagating to whoever
 * calls run. A null or empty buffer is logged as a successful run with nothing to migrate.
 */
package com.obmelio.android.tracker.upgrade;

import android.content.Context;

import com.obmelio.android.tracker.storage.DiskReliableTrackpointStorage;
import com.obmelio.android.tracker.storage.IDatabaseFactory;
import com.obmelio.android.tracker.storage.SnappyTrackpointStorage;
import com.obmelio.core.TrackPoint;
import com.obmelio.core.logging.ILogger;

import java.util.List;

public class TrackpointStorageInternalToSnappyDBMigration implements Runnable {
    private final ILogger logger;
    private final Context context;
    private final IDatabaseFactory databaseFactory;

    public TrackpointStorageInternalToSnappyDBMigration(ILogger logger, Context context, IDatabaseFactory databaseFactory) {
        this.logger = logger;
        this.context = context;
        this.databaseFactory = databaseFactory;
    }

    @Override
    public void run() {
        // Attempt migration of disk trackpoints to the Snappy storage system.
        DiskReliableTrackpointStorage diskReliableTrackpointStorage = new DiskReliableTrackpointStorage(context);
        SnappyTrackpointStorage snappyReliableTrackpointStorage = new SnappyTrackpointStorage(logger, databaseFactory);

        try {
            List<TrackPoint> trackPoints =  diskReliableTrackpointStorage.readBuffer();

            if (trackPoints != null && !trackPoints.isEmpty()) {
                for (TrackPoint trackPoint: trackPoints) {
                    // A point that could not be stored fails the run instead of passing as migrated.
                    if (snappyReliableTrackpointStorage.storeTrackpoint(trackPoint) == null)
                        throw new IllegalStateException("A trackpoint could not be stored.");
                }
                // Only the list returned by readBuffer is cleared here; points stored in Snappy
                // before a failing point are not taken back by this method.
                trackPoints.clear();
                logger.v(getClass().getSimpleName(),"Migrated trackpoints successfully from Internal to Snappy trackpoint storage.");
            } else {
                logger.v(getClass().getSimpleName(),"Successfully ran Internal to Snappy trackpoint migration. No trackpoints found to migrate.");
            }
        } catch (Exception ex) {
            logger.e(getClass().getSimpleName(),"Failed to successfully apply Internal to Snappy trackpoint storage migration. ERROR: " + ex.getMessage());
        }
    }
}
