/*
 * Parses an "APP_COMMAND" string extra with the application's command processor and acts on the
 * parsed action. REG opens the registration screen with the server address, port and optional key,
 * unless a server is already attached. UNR asks TrackingService to unregister. WAKE starts
 * tracking and upload, then shows a toast on the main thread. Empty, null or unparseable commands
 * are dropped.
 */
package com.obmelio.android.tracker.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.obmelio.android.tracker.Constants;
import com.obmelio.android.tracker.GlobalApplication;
import com.obmelio.android.tracker.RegistrationScreen;
import com.obmelio.core.command.TrackerCommand;

public class AppCommandHandlerService extends IntentService {

    Handler mainThreadHandler = null;

    public AppCommandHandlerService() {
        super("AppCommandHandlerService");
        // IntentService instances are created on the main thread, so this Handler binds to the
        // main looper and lets the toast below be posted from the worker thread.
        mainThreadHandler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String command = intent.getStringExtra("APP_COMMAND");

        if(command == null || command.isEmpty()) {
            return;
        }

        if(getApplicationContext() == null) {
            return;
        }

        // parse returns null for text it can't read, which is checked next.
        TrackerCommand trackerCommand = ((GlobalApplication)getApplicationContext()).getNewSmsCommandProcessor().parse(command);

        // End if it failed to parse
        if(trackerCommand == null) {
            return;
        }

        // The three action checks are separate ifs, but each compares against a different string,
        // so at most one block runs per command.
        if(trackerCommand.getAction().equals("REG")) {
            Log.v("SmsHandlerService", "Registration SMS handler fired.");
            // Don't let registrations be overridden
            if(((GlobalApplication)getApplicationContext()).getPreferencesStore().hasAttachedServer()) {
                return;
            }

            final String ipAddress = trackerCommand.getParameter("IP_ADDRESS");
            // A missing port falls back to GGS_DEFAULT_PORT. A port that isn't a number becomes 0,
            // and 0 later blocks registration; for example "PORT_NUMBER" of "abc" opens no screen.
            int portNumber;
            if(trackerCommand.getParameter("PORT_NUMBER") != null) {
                try {
                    portNumber = Integer.parseInt(trackerCommand.getParameter("PORT_NUMBER"));
                } catch (NumberFormatException e) {
                    // Port 0 registers nothing.
                    portNumber = 0;
                }
            } else {
                // Default port number as not specified.
                portNumber = Constants.GGS_DEFAULT_PORT;
            }
            final String registrationKey = trackerCommand.getParameter("REGISTRATION_KEY");

            // Registration needs a non-empty address and a nonzero port; without both the command
            // is ignored silently.
            if(ipAddress != null && ipAddress.isEmpty() == false && portNumber != 0) {

                Intent regIntent = new Intent(this, RegistrationScreen.class);
                regIntent.putExtra("IP_ADDRESS", ipAddress);
                regIntent.putExtra("PORT_NUMBER", portNumber);
                // The key is optional and is only added when it is present and non-empty.
                if(registrationKey != null && registrationKey.isEmpty() == false) {
                    regIntent.putExtra("REGISTRATION_KEY", registrationKey);
                }
                // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a service
                // rather than from another activity.
                regIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(regIntent);
            }
        }

        if(trackerCommand.getAction().equals("UNR")) {
            Log.v("SmsHandlerService", "Un-registration SMS handler fired.");
            Intent serviceIntent = new Intent(this,TrackingService.class);
            serviceIntent.setAction("com.obmelio.android.tracker.action.UNREGISTER_TRACKER");
            startService(serviceIntent);
        }

        if(trackerCommand.getAction().equals("WAKE")) {
            Log.v("SmsHandlerService", "Wake SMS handler fired.");

            Intent serviceIntent = new Intent(this,TrackingService.class);
            // START_SERVICE is sent before START_UPLOAD as two separate intents, so the service
            // receives them in that order.
            serviceIntent.setAction("com.obmelio.android.tracker.action.START_SERVICE");
            startService(serviceIntent);

            Intent serviceStartUploadIntent = new Intent(this,TrackingService.class);
            serviceStartUploadIntent.setAction("com.obmelio.android.tracker.action.START_UPLOAD");
            startService(serviceStartUploadIntent);

            // Toasts must be shown from a looper thread, so the message is posted to the
            // main-thread handler instead of being shown on the worker thread.
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AppCommandHandlerService.this,"ObmeLio Tracker is now tracking your device", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
