/*
 * Runs on the IntentService worker thread. It takes Play services activity-recognition results and
 * rebroadcasts the most probable activity under an ACTIVITY_RECOGNITION_DATA action, with the
 * "Activity" and "Confidence" extras that ActivityRecognitionHandler reads. Intents without a
 * result are ignored.
 */
package com.obmelio.android.tracker.services;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.obmelio.android.tracker.GlobalApplication;
import com.obmelio.core.logging.ILogger;

public class ActivityRecognitionService extends IntentService {
    ILogger logger;
    private final String logTag = "ActivityRecognitionService";

    public ActivityRecognitionService() {
        // The string passed here only names the worker thread.
        super("ActivityRecognitionHandler");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The logger is fetched in onCreate, which runs before any onHandleIntent call, so it is
        // set whenever an intent is handled.
        logger = GlobalApplication.get().getLogger();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents that carry no recognition result send no broadcast.
        if(ActivityRecognitionResult.hasResult(intent) == true) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

            Intent broadCastIntent = new Intent("com.obmelio.android.tracker.constants.ACTIVITY_RECOGNITION_DATA");
            // Only the single most probable activity is forwarded; the other candidate activities
            // in the result are dropped.
            broadCastIntent.putExtra("Activity", result.getMostProbableActivity().getType());
            broadCastIntent.putExtra("Confidence", result.getMostProbableActivity().getConfidence());
            logger.d(logTag, "Activity valid and of type: " + result.getMostProbableActivity().getType() +
                    " with accuracy: " + result.getMostProbableActivity().getConfidence());
            sendBroadcast(broadCastIntent);
        }
    }
}
