/*
 * Gathers positions from the GPS and network providers, filters them, and passes at most one per
 * timer tick to the tracker, along with cell-tower changes. The two listeners only queue
 * ProvidedTrackPoints in the collator; the collator's own timer thread snapshots the queue, picks
 * the best point for the current accuracy level and sends it. Meanwhile an idle timer sets the
 * service to connecting when GPS fixes stop arriving. The listener interval lives in
 * locationMonitorConfigurer, and changing it re-registers the GPS listener and restarts the
 * collator. restart does nothing until start has run, and stop undoes what start set up.
 */
package com.obmelio.android.tracker.gps;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.DetectedActivity;
import com.obmelio.android.tracker.Constants;
import com.obmelio.android.tracker.data.IServiceStateConfigurer;
import com.obmelio.android.tracker.information.PlayServicesInformation;
import com.obmelio.android.tracker.storage.ITrackerSettings;
import com.obmelio.core.ILocationMonitorConfigurer;
import com.obmelio.core.TrackPoint;
import com.obmelio.core.Tracker;
import com.obmelio.core.logging.ILogger;
import com.obmelio.core.settings.ISettingsManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Class that configures, registers and holds the location listeners used to get track points from the GPS
 * and network location providers, and collates the points that are submitted to the tracker.
 */
public class ObmeLioLocationProvider {
    /**
     * Idle timer: fires once, after the profile's tracker interval plus one second, to set the
     * connecting state; GPS fixes restart it.
     */
    private final LocationMiddleManager locationMiddleManager;

    private final GpsLocationListener gpsLocationListener;
    private final NetworkLocationListener networkLocationListener;

    /**
     * Guards start, stop and restart, so repeated starts do not register listeners twice.
     */
    private boolean isRunning;
    private final Tracker tracker;

    private final LocationManager locationManager;
    private final Looper looper;

    private final ILocationMonitorConfigurer locationMonitorConfigurer;
    private final IRawTrackpointCollator collator;
    private final ILogger logger;

    public ObmeLioLocationProvider(
            final int startingIntervalInMilliseconds,
            final Tracker tracker,
            final IServiceStateConfigurer serviceStateConfigurer,
            Looper looper,
            LocationManager locationManager,
            ISettingsManager profileData,
            final PlayServicesInformation playServicesInformation,
            final ILogger logger,
            final CellLocationInformation cellLocationInformation,
            final boolean foundActivityAPI,
            final ITrackerSettings preferencesStore) {
        this.tracker = tracker;
        this.looper = looper;
        this.locationManager = locationManager;
        this.logger = logger;
        locationMiddleManager = new LocationMiddleManager(serviceStateConfigurer, profileData);
        isRunning = false;

        // Receives updates from the location updater to set the service state.
        final ILocationUpdateReporter locationUpdateReporter = new ILocationUpdateReporter() {
            @Override
            public void GpsFixFound() {
                serviceStateConfigurer.serviceRunning(); // We do this to ensure we never end up in a connecting loop
                // restart acts only while the idle timer exists, so after the collator stops it
                // for a still user, GPS fixes do not bring it back; only start does.
                locationMiddleManager.restart();
            }
            // Network fixes mark the service running but leave the idle timer alone, so with no
            // GPS fixes it can still set the connecting state.
            @Override
            public void NetworkFixFound() {
                serviceStateConfigurer.serviceRunning(); // We do this to ensure we never end up in a connecting loop
            }
            @Override
            public void CellFixFound() {

            }
            @Override
            public void MovementStarted() {
            }
            @Override
            public void MovementStopped() {
            }
        };

        // Holds the listener interval the providers are registered with; it starts at the
        // constructor's value and is read again on every start and restart.
        locationMonitorConfigurer = new ILocationMonitorConfigurer() {
            private int internalInterval = startingIntervalInMilliseconds;

            @Override
            public void setListenerInterval(int newIntervalInMilliseconds) {
                // Setting the same interval is a no-op, so repeated calls do not re-register the
                // GPS listener; a new value restarts GPS and the collator, though restart does
                // nothing while stopped.
                if (internalInterval != newIntervalInMilliseconds) {
                    internalInterval = newIntervalInMilliseconds;

                    ObmeLioLocationProvider.this.restart();
                }
            }

            @Override
            public int getListenerInterval() {
                return internalInterval;
            }
        };

        // Queues submitted points and, on a timer, emits cell changes and picks one point per
        // tick; its fields persist across stop and start, except that start resets the accuracy
        // level.
        collator = new IRawTrackpointCollator() {
            private Timer timer = null;
            // A copy-on-write list because listeners add on the looper thread while the timer
            // thread iterates and removes.
            private final CopyOnWriteArrayList<ProvidedTrackPoint> points = new CopyOnWriteArrayList<ProvidedTrackPoint>();
            // Provider accuracy level a point must reach; lowered while no usable point is found
            private int locationAccuracyAllowed = Constants.LOCATION_TYPE_COARSE;

            // Used to store previous cell information
            private int previousMcc = 0;
            // These and previousMcc start at 0, so the first tick on a cell network with any
            // non-zero value sends a cell point; stop and start do not reset them.
            private int previousMnc = 0;
            private int previousLac = 0;
            private int previousCellId = 0;
            private int previousRncId = 0;

            public void submitRawTrackpoint(ProvidedTrackPoint trackPoint) {
                // Points are only queued here; nothing reaches the tracker until a timer tick
                // picks one.
                points.add(trackPoint);

                // Must always report new position so service state is valid
                if (trackPoint.type == ProviderType.GPS)
                    locationUpdateReporter.GpsFixFound();
                else if (trackPoint.type == ProviderType.NETWORK) {
                    locationUpdateReporter.NetworkFixFound();
                }
            }

            public void start() {
                if (timer != null)
                    stop();

                // Each start begins again at the coarse level, so a restart after an interval
                // change accepts network points again even if a GPS pick had raised the level.
                locationAccuracyAllowed = Constants.LOCATION_TYPE_COARSE;
                timer = new Timer();

                // Check at the listener interval, but at least every 3 seconds.
                final long interval = locationMonitorConfigurer.getListenerInterval() < 3000 ? locationMonitorConfigurer.getListenerInterval() : 3000;
                // For example, a 2000 ms listener interval gives a 2000 ms tick and a 10000 ms one
                // gives 3000 ms; the period must be positive for scheduleAtFixedRate.
                logger.v("IRawTrackpointCollator", "Interval was: " + interval + " (raw: " + locationMonitorConfigurer.getListenerInterval() + ")");

                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        // The cell part does not depend on the queue and may send a point even on
                        // ticks that have no queued fixes.
                        if (cellLocationInformation.supportsCellNetwork()) {
                            Map<String, String> cellularData = new HashMap<String, String>();

                            int mobileCountryCode = cellLocationInformation.getMcc();
                            int mobileNetworkCode = cellLocationInformation.getMnc();
                            int locationAreaCode = cellLocationInformation.getLac();
                            int cellId = cellLocationInformation.getCellId();
                            int rncId = cellLocationInformation.getRncId();

                            if (previousMcc != mobileCountryCode || previousMnc != mobileNetworkCode || previousLac != locationAreaCode || previousCellId != cellId) { // only when changed
                                cellularData.put("MCC", Integer.toString(mobileCountryCode));
                                previousMcc = mobileCountryCode;
                                cellularData.put("MNC", Integer.toString(mobileNetworkCode));
                                previousMnc = mobileNetworkCode;
                                cellularData.put("LAC", Integer.toString(locationAreaCode));
                                previousLac = locationAreaCode;
                                cellularData.put("CellID", Integer.toString(cellId));
                                previousCellId = cellId;

                                // The RNC ID is sent only alongside a change in the other four
                                // values and only when it differs too; a change in the RNC ID
                                // alone sends nothing.
                                if (previousRncId != rncId) {
                                    cellularData.put("RncID", Integer.toString(rncId));
                                    previousRncId = rncId;
                                }

                                // A cell-only point with zero coordinates and values, carrying the
                                // changed identifiers in its map, goes straight to the tracker
                                // without the accuracy filtering below.
                                TrackPoint networkPoint = new TrackPoint(0, 0, 0d, 0f, 0f, 0f, new Date(), false, cellularData);

                                tracker.addTrackPoint(networkPoint);
                            }
                        }

                        if (!points.isEmpty()) {
                            ProvidedTrackPoint bestPoint = null;
                            // The points of this tick; one that arrives meanwhile waits for the next.
                            List<ProvidedTrackPoint> tickPoints = new ArrayList<ProvidedTrackPoint>(points);
                            // Every point of the tick is judged at the level the tick started with,
                            // so a point chosen first cannot shut out a better one after it.
                            final int tickAccuracyAllowed = locationAccuracyAllowed;

                            for (ProvidedTrackPoint trackPoint : tickPoints) {
                                // Evaluates the trackpoint accuracy based on provider type
                                int trackpointPotentialAccuracy;
                                // GPS points rank as fine, network points as coarse and anything
                                // else as the any level; a point ranked below the tick's level is
                                // dropped, so after a GPS pick network points are dropped until
                                // the level falls.
                                if (trackPoint.type == ProviderType.NETWORK) trackpointPotentialAccuracy = Constants.LOCATION_TYPE_COARSE;
                                else if (trackPoint.type == ProviderType.GPS) trackpointPotentialAccuracy = Constants.LOCATION_TYPE_FINE;
                                else trackpointPotentialAccuracy = Constants.LOCATION_TYPE_ANY;

                                // We won't accept any trackpoints more inaccurate than the currently allowed location accuracy.
                                if (trackpointPotentialAccuracy < tickAccuracyAllowed) {
                                    logger.v(getClass().getSimpleName(), "Discarded trackpoint for being too coarse (acc: " + trackpointPotentialAccuracy + ", lat:" + trackPoint.trackPoint.getLatitude() + ", long: " + trackPoint.trackPoint.getLongitude() + ") allowed acc: " + locationAccuracyAllowed + ")");
                                    continue;
                                }
                                else {
                                    // Reported accuracy scaled down by five.
                                    final double intervalValidity = (trackPoint.trackPoint.accuracy / 5);

                                    // The bands treat higher levels as stricter. At the fine level
                                    // a point needs accuracy at most 20 (15 gives 3 and passes);
                                    // at the coarse level at most 35 (30 gives 6); at the any
                                    // level every point passes.
                                    if ((tickAccuracyAllowed <= Constants.LOCATION_TYPE_FINE && tickAccuracyAllowed > Constants.LOCATION_TYPE_COARSE && intervalValidity <= 4) ||
                                            (tickAccuracyAllowed <= Constants.LOCATION_TYPE_COARSE && tickAccuracyAllowed > Constants.LOCATION_TYPE_ANY && intervalValidity <= 7) ||
                                            tickAccuracyAllowed == Constants.LOCATION_TYPE_ANY) {
                                        // The first passing point is taken outright, and the level
                                        // is set to its rank for the next tick.
                                        if (bestPoint == null) {
                                            locationAccuracyAllowed = trackpointPotentialAccuracy;
                                            bestPoint = trackPoint;
                                        }
                                        else {
                                            // As long as this point is more accurate than the "best point" we can swap
                                            // them around, we always prefer GPS to network.
                                            if ((trackPoint.trackPoint.accuracy < bestPoint.trackPoint.accuracy &&
                                                    (bestPoint.type == trackPoint.type || trackPoint.type == ProviderType.GPS)) ||
                                                    // A network point only replaces a GPS point if it is more than twice as accurate.
                                                    (bestPoint.type == ProviderType.GPS && trackPoint.type == ProviderType.NETWORK && (trackPoint.trackPoint.accuracy < bestPoint.trackPoint.accuracy / 2))) {
                                                // For example, a network point at 9 replaces a GPS
                                                // best at 20, one at 12 does not, and a GPS point
                                                // replaces any best that is less accurate than it.
                                                locationAccuracyAllowed = trackpointPotentialAccuracy;
                                                bestPoint = trackPoint;
                                            }
                                        }
                                    } else {
                                        logger.v(getClass().getSimpleName(), "Discarded trackpoint for being too inaccurate for the current interval. (lat:" + trackPoint.trackPoint.getLatitude() + ", long: " + trackPoint.trackPoint.getLongitude() + ")");
                                    }
                                }
                            }

                            if (bestPoint != null) {
                                tracker.addTrackPoint(bestPoint.trackPoint);
                                logger.v(getClass().getSimpleName(), "Submitted TrackPoint from " + bestPoint.type + " provider.");

                                // Removes every point judged this tick, rejected ones included,
                                // but keeps any that arrived during the loop.
                                points.removeAll(tickPoints);

                                // Stop the idle timer while the user is still, unless power saving is on
                                if (foundActivityAPI) {
                                    if (!preferencesStore.getPowerSavingState()) {
                                        // Once stopped here the idle timer stays off even when
                                        // fixes resume, because its restart only acts on a live
                                        // timer; only start brings it back.
                                        if (playServicesInformation.getCurrentActivity() == DetectedActivity.STILL)
                                            locationMiddleManager.stop();
                                    }
                                }
                            } else {
                                // If we found no point we lower the accuracy allowed, down to a level of 1.
                                if (locationAccuracyAllowed > Constants.LOCATION_TYPE_ANY) {
                                    // Unusable points stay queued, so the next tick judges them
                                    // again at this lower level; for example a GPS point at 50 (10
                                    // after scaling) fails both bands and waits until the level
                                    // reaches the any level.
                                    locationAccuracyAllowed--;
                                    logger.v(getClass().getSimpleName(), "Found points but none usable. Shifting allowed location accuracy down to " + locationAccuracyAllowed + " from finding no suitable point in list.");
                                }
                            }
                        }
                    }
                }, interval, interval);
            }

            public void stop() {
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }
            }
        };

        // The listeners are built after the collator because each one submits into it.
        gpsLocationListener = new GpsLocationListener(collator, logger);
        networkLocationListener = new NetworkLocationListener(collator, logger);

        // Hands the configurer to the tracker, so interval changes set through it restart the GPS
        // listener and collator.
        tracker.handleLocationMonitorConfigurer(this.locationMonitorConfigurer);
    }

    public ILocationMonitorConfigurer getLocationMonitorConfigurer() { return this.locationMonitorConfigurer; }

    // This method should protect itself from being called more than once.
    public void start() {
        // Is Running is set true here and then false again when stop() is called
        if (!isRunning) {
            logger.v(getClass().getSimpleName(), "Creating and registering location listeners...");
            isRunning = true;

            // Both providers are registered with the configurer's current interval and a minimum
            // distance of 0, so updates are paced by time alone and delivered on the given looper.
            int interval = locationMonitorConfigurer.getListenerInterval();

            // Get GPS Listener registered
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                logger.v(getClass().getSimpleName(), "GPS hardware enabled and registering with interval: " + interval);

                try {
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            interval,
                            0,
                            gpsLocationListener,
                            looper
                    );
                } catch (SecurityException ex) {
                    logger.e(getClass().getSimpleName(), "Permission denied to start GPS hardware");
                }
            }

            // Register with the network location provider
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                logger.v(getClass().getSimpleName(), "Network hardware enabled and registering with interval: " + interval);

                try {
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            interval,
                            0,
                            networkLocationListener,
                            looper
                    );
                } catch (SecurityException ex) {
                    logger.e(getClass().getSimpleName(), "Permission denied to start network hardware");
                }
            }

            // restarts the idle timer to protect against our listener not receiving any positions
            locationMiddleManager.start();

            collator.start();
        } else
            logger.v(getClass().getSimpleName(), "Was already running so did not need to start monitoring for position.");
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void stop() {
        if (isRunning) {
            // Clearing the flag first makes later restart calls do nothing; queued points are kept
            // in the collator and judged again after the next start.
            isRunning = false;

            locationManager.removeUpdates(gpsLocationListener);
            locationManager.removeUpdates(networkLocationListener);
            locationMiddleManager.stop();

            collator.stop();
        }
    }

    /**
     * Only the GPS listener is re-registered with the new interval; the network listener keeps the
     * interval from start, and the idle timer is left as is. Restarting the collator resets the
     * accuracy level and recomputes its tick.
     */
    public void restart() {
        if (isRunning) {
            locationManager.removeUpdates(gpsLocationListener);
            logger.v(getClass().getSimpleName(), "GPS hardware listener restarted.");

            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        locationMonitorConfigurer.getListenerInterval(),
                        0,
                        gpsLocationListener,
                        looper);
            } catch (SecurityException ex) { // user may have denied permission to use GPS (for example)
                logger.e(getClass().getSimpleName(), "Permission denied to restart GPS provider");
            }

            collator.stop();
            collator.start();
        }
    }

    /**
     * Re-sends the last known GPS location to the tracker.
     */
    public void sendLastKnown() {
        Location gpsLocation = null;
        TrackPoint pointToSend;

        // Works whether or not the provider is running; a denied permission is logged and leaves
        // gpsLocation null, so nothing is sent.
        if (this.locationManager != null) {
            try {
                gpsLocation = this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (SecurityException ex) { // user may have denied permission to use GPS (for example)
                logger.e("SendLastKnown", "Permission to get position denied");
            }

            if (gpsLocation != null) {
                // Stamped with the current time, not the cached fix's time, and sent straight to
                // the tracker, skipping the collator's queue and accuracy filtering.
                pointToSend = new TrackPoint(
                        gpsLocation.getLatitude(),
                        gpsLocation.getLongitude(),
                        gpsLocation.hasAltitude() ? Double.valueOf(gpsLocation.getAltitude()) : null,
                        gpsLocation.hasAccuracy() ? Float.valueOf(gpsLocation.getAccuracy()) : null,
                        gpsLocation.hasBearing() ? Float.valueOf(gpsLocation.getBearing()) : null,
                        gpsLocation.hasSpeed() ? Float.valueOf(gpsLocation.getSpeed()) : null,
                        new Date()
                );

                logger.v("SendLastKnown - fired", "Lat: " + pointToSend.rawLatitude +
                        ", Long: " + pointToSend.rawLongitude +
                        ", stamp: " + pointToSend.time.toString() + "(" + pointToSend.time.getTime() + ")" +
                        ", acc: " + pointToSend.accuracy +
                        ", bearing: " + pointToSend.bearing +
                        ", speed: " + pointToSend.speed);

                tracker.addTrackPoint(pointToSend);
            }
        }
    }
}
