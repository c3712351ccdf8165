/*
 * Accepts location and signal points, filters location points against the last accepted one,
 * stores each kept point in reliable storage and, when allowed, uploads the stored points as
 * fixes. addTrackPoint and the signal methods all end in storeAndAttemptUpload, which merges in
 * queued signals, stores the point and calls attemptUpload. doUpload allows that only with a
 * settings profile, stored points, an elapsed upload interval and the uploading flag set. Each
 * fix's callback removes its point from storage on success, and the in-process ids stop a point
 * from being sent again while its upload is outstanding.
 */
package com.obmelio.core;

import com.obmelio.core.async.Fix;
import com.obmelio.core.async.ICallback;
import com.obmelio.core.filtering.ITrackpointFilter;
import com.obmelio.core.logging.ILogger;
import com.obmelio.core.network.IUploader;
import com.obmelio.core.network.IUploaderFactory;
import com.obmelio.core.settings.ISettingsManager;
import com.obmelio.core.settings.ITrackpointStorage;
import com.obmelio.core.settings.SettingsProfile;
import com.obmelio.core.utility.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class Tracker {
    private final String logTag = "Tracker";

    /**
     * When null, points are still stored but no upload is tried.
     */
    private IUploaderFactory uploaderFactory;
    private final ITrackpointStorage reliableStorage;
    private final ISettingsManager settingsManager;
    private ConcurrentHashMap<String, String> queuedSignals;

    private List<ITrackpointFilter> trackpointFilters;
    private ILogger logger;
    private final ITrackingInterval interval;
    /**
     * Storage ids handed to an uploader whose callback has not yet run.
     */
    private Set<String> inProcessTrackpoints;
    /**
     * Reference point for filtering and bearing; null until the first valid point arrives, and
     * filters run only after that.
     */
    private AtomicReference<TrackPoint> lastAcceptedTrackpoint;
    /**
     * False at construction, so nothing is uploaded until startUploading.
     */
    private AtomicBoolean attemptUploads;
    /**
     * Starts at construction time, so the first upload waits a full upload interval; it changes
     * only when a batch is actually sent.
     */
    private AtomicReference<Date> timeOfLastUpload;

    public Tracker(IUploaderFactory uploaderFactory, ISettingsManager settingsManager, ILogger logger,
                   ITrackpointStorage reliableStorage, ITrackingInterval trackingInterval) {
        this.uploaderFactory = uploaderFactory;
        this.settingsManager = settingsManager;
        this.logger = logger;
        this.reliableStorage = reliableStorage;
        this.interval = trackingInterval;
        queuedSignals = new ConcurrentHashMap<String, String>();
        trackpointFilters = new ArrayList<ITrackpointFilter>();
        inProcessTrackpoints = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
        lastAcceptedTrackpoint = new AtomicReference<TrackPoint>(null);
        attemptUploads = new AtomicBoolean(false);
        timeOfLastUpload = new AtomicReference<Date>(new Date());
    }

    public void addTrackpointFilter(ITrackpointFilter trackpointFilter) {
        trackpointFilters.add(trackpointFilter);
    }

    public void addTrackpointFilters(List<ITrackpointFilter> trackpointFilters) {
        for(ITrackpointFilter filter : trackpointFilters) {
            addTrackpointFilter(filter);
        }
    }

    /**
     * With no reference point the point skips all checks. Otherwise its accuracy must be under 150
     * (an absent accuracy reads as 0 and passes), and either there are no filters or at least one
     * filter declines to discard it.
     */
    public void addTrackPoint(TrackPoint trackPoint) {
        Date timeOfAttempt = new Date();

        TrackPoint lastTrackpointReference = lastAcceptedTrackpoint.get();

        if (lastTrackpointReference != null) {
            if (trackPoint.accuracy < 150) {
                ITrackpointFilter storingFilter = null;

                if (trackpointFilters.size() > 0) {
                    for(ITrackpointFilter currentFilter : trackpointFilters) {
                        // The first filter that keeps the point wins and later filters are not
                        // asked; each call reads the current settings profile.
                        if (!currentFilter.shouldDiscardTrackpoint(trackPoint,
                                lastTrackpointReference, settingsManager.getProfile(), interval)) {
                            storingFilter = currentFilter;
                            break;
                        }
                    }
                } else {
                    logger.d(logTag, "Zero filters condition saved current trackpoint.");
                }

                if (storingFilter != null) {
                    logger.d(logTag, storingFilter.getClass().getSimpleName() + " saved current trackpoint.");
                } else if (trackpointFilters.size() > 0){
                    logger.d(logTag, "Trackpoint discarded.");
                    return;
                }

                logger.d(logTag, "Trackpoint published.");

                // Invalid points are still stored and uploaded but never become the reference
                // point.
                if (trackPoint.isValidTrackPoint) {
                    storeTrackpointAsLastAccepted(trackPoint);
                }
            } else {
                logger.d(logTag, "Trackpoint too inaccurate to be considered.");
                logger.d(logTag, "Trackpoint discarded.");
                return;
            }
        } else if (trackPoint.isValidTrackPoint) {
            // The first accepted trackpoint is stored as is
            lastAcceptedTrackpoint.set(trackPoint);
        }

        // timeOfAttempt was taken on entry, before filtering, and the upload interval is measured
        // from it.
        storeAndAttemptUpload(trackPoint, timeOfAttempt);
    }

    /**
     * Sends a signal on a new invalid point at 0,0 with the current time; no filter runs and the
     * reference point is unchanged.
     */
    public void uploadSignal(String key, String value) {
        HashMap<String, String> signal = new HashMap<String, String>();
        signal.put(key, value);

        TrackPoint trackPoint = new TrackPoint(new Date(), signal);
        storeAndAttemptUpload(trackPoint, new Date());
    }

    public void uploadSignalWithLastTrackPoint(String key, String value) {
        HashMap<String, String> signal = new HashMap<String, String>();
        signal.put(key, value);

        TrackPoint lastTrackPoint = lastAcceptedTrackpoint.get();
        TrackPoint trackPoint;

        // The position comes from the reference point, with the current time. The readings are
        // passed as primitives, so every has-flag is set, with 0 where the reference point had no
        // reading.
        if (lastTrackPoint != null) {
            trackPoint = new TrackPoint(lastTrackPoint.rawLatitude, lastTrackPoint.rawLongitude,
                    lastTrackPoint.altitude, lastTrackPoint.accuracy, lastTrackPoint.bearing, lastTrackPoint.speed,
                    new Date(), lastTrackPoint.isValidTrackPoint, signal);
        } else {
            trackPoint = new TrackPoint(new Date(), signal);
        }

        storeAndAttemptUpload(trackPoint, new Date());
    }

    /**
     * Sends the image as a one-element collection through a photo uploader, bypassing storage and
     * the upload checks.
     */
    public void uploadPicture(byte[] imageBytes) {
        IUploader uploader = uploaderFactory.createPhotoUploader();
        byte[][] imageArray = new byte[1][imageBytes.length];
        imageArray[0] = imageBytes;
        uploader.uploadCollection(imageArray);
    }

    /**
     * Held until the next point is stored; a later call with the same key replaces the earlier
     * value.
     */
    public void queueSignal(String key, String value) {
        queuedSignals.put(key, value);
    }

    private void storeAndAttemptUpload(TrackPoint trackPoint, Date timeOfAttempt) {
        // Queued signals are attached to the next stored point. The point's own signals override
        // queued ones with the same key.
        // Each signal is taken out as it is copied, so one queued meanwhile waits for the next point.
        HashMap<String, String> finalSignals = new HashMap<String, String>();
        for (String key : queuedSignals.keySet()) {
            finalSignals.put(key, queuedSignals.remove(key));
        }

        for (Map.Entry<String, String> entry : trackPoint.signals.entrySet()) {
            finalSignals.put(entry.getKey(), entry.getValue());
        }

        // Rebuilt with the point's own readings; an absent altitude, accuracy, bearing or speed
        // stays absent.
        TrackPoint finalTrackPoint = new TrackPoint(trackPoint.rawLatitude, trackPoint.rawLongitude,
                trackPoint.hasAltitude ? trackPoint.altitude : null, trackPoint.hasAccuracy ? trackPoint.accuracy : null,
                trackPoint.hasBearing ? trackPoint.bearing : null, trackPoint.hasSpeed ? trackPoint.speed : null, trackPoint.time,
                trackPoint.isValidTrackPoint, finalSignals);

        // Storing comes before the upload check, so the point is kept even when no upload follows.
        reliableStorage.storeTrackpoint(finalTrackPoint);

        if (uploaderFactory == null) {
            return;
        }

        attemptUpload(timeOfAttempt);
    }

    private void attemptUpload(Date timeOfAttempt) {
        if (doUpload(timeOfAttempt)) {
            List<StoredTrackpoint> storedTrackpoints = reliableStorage.getStoredTrackpoints();

            if (!storedTrackpoints.isEmpty()) {
                StoredTrackpoint[] currentTrackpoints = storedTrackpoints.toArray(
                        new StoredTrackpoint[storedTrackpoints.size()]);
                // The array is reversed in place through its list view, so fixes go out in the
                // opposite order to getStoredTrackpoints.
                Collections.reverse(Arrays.asList(currentTrackpoints));

                // Indexes match currentTrackpoints; slots for points already in process stay null,
                // so the uploader can receive null entries.
                Fix[] fixes = new Fix[currentTrackpoints.length];

                boolean msgHasOpenCallback = false;

                for (int i = 0; i < currentTrackpoints.length; i++) {
                    final StoredTrackpoint currentFix = currentTrackpoints[i];
                    if (!inProcessTrackpoints.contains(currentFix.id)) {
                        fixes[i] = new Fix(currentFix.trackPoint, new ICallback() {
                            @Override
                            public void completed(boolean uploadSuccess) {
                                // Removal from storage happens only on success; a failure frees the
                                // id for the next upload.
                                if (uploadSuccess) {
                                    logger.v(logTag, "Trackpoint uploaded safely so removing from storage. (" + currentFix.id +")");
                                    inProcessTrackpoints.remove(currentFix.id);
                                    reliableStorage.removeTrackpoint(currentFix.id);
                                } else {
                                    // Stays stored and leaves the in-flight set, so the next upload sends it again.
                                    inProcessTrackpoints.remove(currentFix.id);
                                }
                            }

                            @Override
                            public void completed(boolean uploadSuccess, String status, String message) {
                                completed(uploadSuccess);
                            }
                        });

                        inProcessTrackpoints.add(currentFix.id);
                        msgHasOpenCallback = true;
                    } else {
                        fixes[i] = null;
                    }
                }

                // If every stored point is already in process, nothing is sent and the last upload
                // time stays unchanged.
                if (msgHasOpenCallback) {
                    IUploader uploader = createFixUploader();
                    uploader.uploadCollection(fixes);
                    timeOfLastUpload.set(timeOfAttempt);
                }
            }
        }
    }

    /**
     * Keeps the point's own bearing or, when it has none, computes the bearing from the previous
     * reference point toward this one. The stored copy is built from primitives, so all its
     * has-flags are true and absent values stay 0.
     */
    private void storeTrackpointAsLastAccepted(TrackPoint currentTrackpoint) {
        float bearing = 0;

        if (currentTrackpoint.hasBearing) {
            bearing = currentTrackpoint.bearing;
        } else {
            TrackPoint lastAcceptedTrackPoint = lastAcceptedTrackpoint.get();

            if (lastAcceptedTrackPoint != null) {
                bearing = (float) lastAcceptedTrackPoint.relativeBearing(currentTrackpoint);
                logger.w(logTag, "ObmeLio calculated bearing. (" + bearing + ")");
            }
        }

        lastAcceptedTrackpoint.set(new TrackPoint(currentTrackpoint.rawLatitude, currentTrackpoint.rawLongitude,
                currentTrackpoint.altitude, currentTrackpoint.accuracy, bearing, currentTrackpoint.speed, currentTrackpoint.time));
    }

    private IUploader createFixUploader() {
        return uploaderFactory.createFixUploader();
    }

    /**
     * All must hold: a profile exists, storage is not empty, the absolute gap between this attempt
     * and the last upload exceeds the profile's upload interval, and the uploading flag is set.
     */
    private boolean doUpload(Date timeOfAttempt) {
        SettingsProfile profile = settingsManager.getProfile();

        if (profile == null) {
            return false;
        }

        boolean hasTrackPoints = reliableStorage.getStoredTrackpoints().size() > 0;
        // Example with an upload interval of 30: a gap of 31 passes and a gap of 30 does not,
        // because the test is strictly greater.
        boolean hasIntervalElapsed = DateUtils.timeDifferenceInSecondsAbs(timeOfAttempt, timeOfLastUpload.get()) >
                settingsManager.getProfile().getUploadInterval();

        return hasTrackPoints && hasIntervalElapsed && attemptUploads.get();
    }

    public List<StoredTrackpoint> showTrackpointStorage() {
        // Copies the list container; the StoredTrackpoint objects are the same ones storage
        // returned.
        return new ArrayList<StoredTrackpoint>(reliableStorage.getStoredTrackpoints());
    }

    public void startUploading() {
        attemptUploads.set(true);
    }

    public void stopUploading() {
        attemptUploads.set(false);
    }

    public boolean getUploading() {
        return attemptUploads.get();
    }

    public void handleLocationMonitorConfigurer(ILocationMonitorConfigurer locationMonitorConfigurer) {
        interval.handleLocationMonitorConfigurer(locationMonitorConfigurer);
    }
}
