/*
 * Turns activity-recognition broadcasts into GPS control and activity updates. Each broadcast
 * carries an "Activity" type and a "Confidence" percentage. Readings at 50 percent or below are
 * only logged. A confident reading can stop or start locationProvider, depending on the activity
 * stored in information and on whether the stored service state asks for tracking. The new type is
 * then stored, TrackingService is asked to query its state, and each subscriber gets the type. The
 * check for a move out of STILL compares against the stored activity before it is overwritten, so
 * the call order inside onReceive matters.
 */
package com.obmelio.android.tracker.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.DetectedActivity;
import com.obmelio.android.tracker.Constants;
import com.obmelio.android.tracker.data.IActivityHub;
import com.obmelio.android.tracker.data.IActivitySubscriber;
import com.obmelio.android.tracker.data.IServiceStateConfigurer;
import com.obmelio.android.tracker.gps.ObmeLioLocationProvider;
import com.obmelio.android.tracker.information.PlayServicesInformation;
import com.obmelio.android.tracker.services.TrackingService;
import com.obmelio.android.tracker.storage.ITrackerSettings;
import com.obmelio.core.logging.ILogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityRecognitionHandler extends BroadcastReceiver implements IActivityHub {
    private final ILogger logger;
    private final ObmeLioLocationProvider locationProvider;
    private final PlayServicesInformation information;
    private final IServiceStateConfigurer serviceStateConfigurer;
    /**
     * A copy-on-write list lets subscribe and unsubscribe calls run while onReceive loops over a
     * snapshot, without a ConcurrentModificationException.
     */
    private final List<IActivitySubscriber> subscribers;
    private final String TAG = "ActivityHandler";
    private final ITrackerSettings trackerSettings;

    public ActivityRecognitionHandler(ILogger logger, ObmeLioLocationProvider locationProvider,
                                      PlayServicesInformation information, IServiceStateConfigurer serviceStateConfigurer,
                                      ITrackerSettings trackerSettings) {
        this.logger = logger;
        this.locationProvider = locationProvider;
        this.information = information;
        this.serviceStateConfigurer = serviceStateConfigurer;
        this.trackerSettings = trackerSettings;
        this.subscribers = new CopyOnWriteArrayList<>();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any stored state other than SERVICE_STOPPED counts as tracking requested, including
        // intermediate states.
        boolean trackingIsRequested = trackerSettings.getServiceState() != Constants.SERVICE_STOPPED;

        // A missing "Activity" extra falls back to UNKNOWN, and a missing "Confidence" extra falls
        // back to 0, so an intent with no extras is never acted on.
        int type = intent.getIntExtra("Activity", DetectedActivity.UNKNOWN);
        int confidence = intent.getIntExtra("Confidence", 0);

        logger.v(TAG, "Activity: " + PlayServicesInformation.getType(type) + ", Confidence: " +
                confidence + " percent");

        // If not confident, just drop it on the floor.
        if(confidence > 50) {
            // The test is strictly greater than 50, so a reading of exactly 50 percent is dropped
            // like any lower one.
            logger.v(TAG, "A confident activity was found...");

            // Ignore tilting and unknown, totally
            if(type == DetectedActivity.TILTING) {
                logger.v(TAG, "...but was Tilting so was totally ignored.");
                // Returning here also skips storing the activity and notifying subscribers, so a
                // tilt or unknown reading leaves the stored activity unchanged for the next
                // comparison.
                return;
            } else if (type == DetectedActivity.UNKNOWN) {
                logger.v(TAG, "...but was Unknown so was totally ignored.");
                return;
            }

            // Check if this is still: if so, kill GPS
            else if(type == DetectedActivity.STILL) {
                logger.v(TAG, "...and it's a still one,");
                // STILL is handled whatever the previous activity was, but the GPS is only touched
                // when tracking is requested and the provider is running.
                if(trackingIsRequested) {
                    if (locationProvider.isRunning()) {
                        // Make sure that we've sent the last known location for the last segment
                        locationProvider.sendLastKnown();
                        locationProvider.stop();
                        // The service is moved to the connecting state only after the last
                        // location has been sent and the provider stopped.
                        serviceStateConfigurer.serviceConnecting();
                        logger.v(TAG, "so stopping the GPS.");
                    } else {
                        logger.v(TAG, "but the GPS was not running, so nevermind.");
                    }
                } else {
                    logger.v(TAG, "but tracking not requested, so don't touch GPS.");
                }
            }

            // Check if this is moving from being still: if so, start GPS
            // If not, do nothing (it's just carrying on)
            else if (type != information.getCurrentActivity() && information.getCurrentActivity() == DetectedActivity.STILL) {
                // This branch needs the stored activity to be STILL and the new type to differ
                // from it. Stored STILL then WALKING starts the GPS, while stored WALKING then
                // IN_VEHICLE falls through to the continuing branch and changes nothing.
                logger.v(TAG, "...and it's a move from being still...");
                if (type == DetectedActivity.ON_FOOT ||
                        type == DetectedActivity.ON_BICYCLE ||
                        type == DetectedActivity.IN_VEHICLE ||
                        type == DetectedActivity.WALKING ||
                        type == DetectedActivity.RUNNING) {
                    logger.v(TAG, "...to starting moving,");
                    if(trackingIsRequested) {
                        // start is called without checking isRunning, unlike the stop path.
                        locationProvider.start();
                        logger.v(TAG, "so warm up the GPS.");
                    } else {
                        logger.v(TAG, "but tracking not requested, so leave GPS off.");
                    }
                }
            } else {
                // This covers confident readings that are neither STILL nor a move out of STILL;
                // they are still stored and broadcast below.
                logger.v(TAG, "...but it is just continuing, so nevermind.");
            }

            // Store the current activity and notify the subscribers
            information.setCurrentActivity(type);

            // Run the query state service to update the activity status display and notifications
            Intent queryIntent = new Intent(context,TrackingService.class);
            // This runs for every confident reading that reaches it, STILL included, whether or
            // not the GPS state changed.
            queryIntent.setAction("com.obmelio.android.tracker.action.QUERY_SERVICE_STATE");
            context.startService(queryIntent);

            // Subscribers are told only after the new type has been stored in information.
            for(IActivitySubscriber subscriber:subscribers) {
                subscriber.activityUpdated(type);
            }
        }
    }

    /**
     * A subscriber that is already in the list is added again, so it would then get every update
     * twice.
     */
    @Override
    public void subscribeToActivityUpdates(IActivitySubscriber subscriber) {
        subscribers.add(subscriber);
    }

    @Override
    public void unsubscribeFromActivityUpdates(IActivitySubscriber subscriber) {
        // Only one occurrence is removed per call, and a subscriber that isn't in the list is
        // ignored.
        subscribers.remove(subscriber);
    }
}
