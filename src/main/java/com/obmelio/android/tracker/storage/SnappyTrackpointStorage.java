/*
 * Stores track points in a SnappyDB key-value store under keys made of tp-data: and a number taken
 * from a counter kept in the same store under tp-id, and lists or deletes them by key. Each method
 * fetches the database from the factory and runs inside one private lock, so the counter's read,
 * increment and write cannot interleave between threads using this instance. A null handle is
 * turned into a SnappydbException, so it follows the same logged failure path as store errors.
 */
package com.obmelio.android.tracker.storage;

import com.obmelio.core.StoredTrackpoint;
import com.obmelio.core.TrackPoint;
import com.obmelio.core.logging.ILogger;
import com.obmelio.core.settings.ITrackpointStorage;
import com.snappydb.DB;
import com.snappydb.SnappydbException;

import java.util.ArrayList;
import java.util.HashMap;

public class SnappyTrackpointStorage implements ITrackpointStorage {
    final String logTag = getClass().getSimpleName();
    final String prefix = "tp-data";
	/**
	 * removeTrackpoint sends keys with this prefix to the in-memory backupStorage map instead of
	 * the database.
	 */
	final String backupPrefix = "tp-tempdata";
	private final Object lock = new Object();

	private final ILogger logger;
	private final IDatabaseFactory databaseFactory;
	
	final HashMap<String, TrackPoint> backupStorage;
    long backupCounter;

    public SnappyTrackpointStorage(ILogger logger, IDatabaseFactory databaseFactory) {
        this.logger = logger;
        this.databaseFactory = databaseFactory;

        backupStorage = new HashMap<String, TrackPoint>();
        backupCounter = 1;
    }

    @Override
    public String storeTrackpoint(TrackPoint tp) {
        synchronized (lock) {
            DB snappydb = databaseFactory.getOpenDatabase();
            try {
                if (snappydb == null) {
                    throw new SnappydbException("Database already closed");
                }
                if (!snappydb.exists("tp-id")) {
                    // The counter starts at 1 and is kept in the store, so numbering continues
                    // across restarts: the first point gets tp-data:1 and the next tp-data:2.
                    snappydb.putLong("tp-id", 1);
                }
                long id = snappydb.getLong("tp-id");
                String key = prefix+":"+id;
                snappydb.putLong("tp-id", id+1);
                logger.v(logTag, "Storing trackpoint: "+key);
                snappydb.put(key, tp);
                return key;
            } catch (SnappydbException e) {
                logger.e(logTag, "storeTrackpoint: "+e.getMessage());
            }
            return null;
        }
    }

    @Override
    public void removeTrackpoint(String key) {
        synchronized (lock) {
            DB snappydb = databaseFactory.getOpenDatabase();
            // Keys matching neither prefix are ignored; tp-tempdata does not start with tp-data,
            // so the two branches never overlap.
            if (key.startsWith(prefix)) {
                try {
                    if (snappydb == null) {
                        throw new SnappydbException("Database already closed");
                    }
                    snappydb.del(key);
                } catch (SnappydbException e) {
                    logger.e(logTag, "removeTrackpoint: " + e.getMessage());
                }
            } else if (key.startsWith(backupPrefix)) {
                backupStorage.remove(key);
            }
        }
    }

    @Override
    public ArrayList<StoredTrackpoint> getStoredTrackpoints() {
        synchronized (lock) {
            ArrayList<StoredTrackpoint> result = new ArrayList<>();
            DB snappydb = databaseFactory.getOpenDatabase();
            try {
                if (snappydb == null) {
                    throw new SnappydbException("Database already closed");
                }
                // The tp-data prefix does not match the tp-id counter key, so only stored points
                // are listed.
                String[] keys = snappydb.findKeys(prefix);
                for (String key : keys) {
                    TrackPoint tp = snappydb.getObject(key, TrackPoint.class);
                    result.add(new StoredTrackpoint(key, tp));
                }
            } catch (SnappydbException e) {
                // Points read before a failure stay in the returned list, so the list may be
                // partial or empty but is never null.
                logger.e(logTag, "getStoredTrackpoints: " + e.getMessage());
            }
            return result;
        }
    }
}
