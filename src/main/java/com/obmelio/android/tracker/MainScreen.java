/*
 * Drives the main screen and talks to TrackingService only through intents: each toggle, button
 * and lifecycle step becomes an action string that sendToService hands to startService. Replies
 * come back as broadcasts that TrackingServiceUpdateReceiver, registered in onCreate and
 * unregistered in onDestroy, routes to showState, showProgress or a toast. The only state kept
 * between broadcasts is notRegisteredShown, which limits the not-registered popup to one per
 * activity instance. Missing runtime permissions are asked for from a dialog shown at the end of
 * onCreate.
 */
package com.obmelio.android.tracker;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.DetectedActivity;
import com.obmelio.android.tracker.data.ServiceState;
import com.obmelio.android.tracker.information.PhoneInformation;
import com.obmelio.android.tracker.services.TrackingService;

/**
 * Launcher activity: tracking and upload toggles, the SOS button, and the state the tracking
 * service broadcasts.
 */
public class MainScreen extends AppCompatActivity {
    /**
     * Checked and requested as one set: if any one lacks a grant, requestPermissionsIfMissing asks
     * for both.
     */
    private static final String[] PERMISSIONS = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE };

    private GlobalApplication app;
    private TrackingServiceUpdateReceiver updateReceiver;
    /**
     * Starts false on each new instance, so a recreated activity can show the not-registered popup
     * once more.
     */
    private boolean notRegisteredShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (GlobalApplication) getApplicationContext();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_screen);

        if (BuildConfig.IS_CUSTOM_BUILD) {
            app.customBuildSetup();
        }

        // Hiding the whole camera layout also hides the camera button, so capture is only
        // reachable where pictures are supported.
        getCameraLayout().setVisibility(PhoneInformation.supportsPictures() ? View.VISIBLE : View.GONE);

        // Registered here, before onStart sends UI_ACTIVE, so the state broadcast that UI_ACTIVE
        // triggers finds the receiver in place.
        registerBroadcastReceivers();

        setupUiEvents();

        requestPermissionsIfMissing();
    }

    @Override
    protected void onStart() {
        // Paired with UI_INACTIVE in onStop, as in SettingsScreen. UI_ACTIVE also makes the
        // service broadcast its state.
        sendToService("com.obmelio.android.tracker.action.UI_ACTIVE");

        super.onStart();
    }

    @Override
    protected void onStop() {
        sendToService("com.obmelio.android.tracker.action.UI_INACTIVE");

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in onCreate before telling the service the UI is
        // shutting down; broadcasts after this point are no longer shown.
        unregisterReceiver(updateReceiver);
        sendToService("com.obmelio.android.tracker.action.UI_SHUTDOWN");

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the item with id about_screen_menu_item is handled, and it opens SettingsScreen;
        // every item still goes on to the superclass call.
        if (item.getItemId() == R.id.about_screen_menu_item) {
            startActivity(new Intent(this, SettingsScreen.class));
        }

        return super.onOptionsItemSelected(item);
    }

    void setupUiEvents() {
        getTrackingToggle().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A CheckBox has already flipped when its click listener runs, so isChecked is the
                // new state: ticked sends START_SERVICE, unticked STOP_SERVICE. The next showState
                // can overwrite the tick with what the service reports.
                sendToService(((CheckBox) v).isChecked() ? "com.obmelio.android.tracker.action.START_SERVICE"
                        : "com.obmelio.android.tracker.action.STOP_SERVICE");
            }
        });

        getUploadToggle().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToService(((CheckBox) v).isChecked() ? "com.obmelio.android.tracker.action.START_UPLOAD"
                        : "com.obmelio.android.tracker.action.STOP_UPLOAD");
            }
        });

        getSosButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToService("com.obmelio.android.tracker.action.SEND_SOS");
            }
        });

        getStatusParkingIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTooltip(R.layout.tooltip_stationary);
            }
        });

        getCameraButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The capture result does not return here; the preview is filled only when a
                // SERVICE_STATE broadcast carries a picture extra.
                app.getPhotoCapturer().capture();
            }
        });
    }

    /**
     * Each call builds an explicit intent for TrackingService with the action set, so the service
     * sees the action in onStartCommand; startService also starts the service if it is not
     * running.
     */
    private void sendToService(String action) {
        Intent intent = new Intent(this, TrackingService.class);
        intent.setAction(action);
        startService(intent);
    }

    /**
     * Shows a tooltip layout as SettingsScreen does; tapping its title row closes it.
     */
    private void showTooltip(int layout) {
        LayoutInflater factory = getLayoutInflater();

        // The dialog is shown before any lookup, because findViewById on a dialog finds nothing
        // until show() has built its content. Each layout passed in needs a view with id
        // not_registered_title_layout for the lookup below.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(factory.inflate(layout, null))
                .setIcon(R.drawable.ic_alert_icon)
                .show();

        dialog.findViewById(R.id.not_registered_title_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    private void requestPermissionsIfMissing() {
        boolean missing = false;
        for (String permission : PERMISSIONS) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing = true;
            }
        }
        if (!missing) {
            return;
        }

        final PermissionDialog dialog = new PermissionDialog(this);
        dialog.show();
        // The button exists only once the dialog has created its content in show().
        dialog.getOpenPermissionsButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for the full PERMISSIONS array, granted or not, with request code
                // Constants.PERMISSION_REQUEST, then closes the dialog.
                ActivityCompat.requestPermissions(MainScreen.this, PERMISSIONS, Constants.PERMISSION_REQUEST);
                dialog.dismiss();
            }
        });
    }

    /**
     * Applies one SERVICE_STATE payload to the toggles, the status line, the parking icon and,
     * once, the not-registered popup.
     */
    private void showState(ServiceState state) {
        int serviceState = state.getServiceState();
        int connectionState = state.getConnectionState();

        // A toggle is ticked while its side runs, connects or reconnects; paused and every other
        // value leave it unticked. For example, serviceState SERVICE_PAUSED unticks tracking while
        // the status line below still reports no GPS.
        getTrackingToggle().setChecked(serviceState == Constants.SERVICE_RUNNING || serviceState == Constants.SERVICE_CONNECTING || serviceState == Constants.SERVICE_RECONNECTING);
        getUploadToggle().setChecked(connectionState == Constants.SERVICE_RUNNING || connectionState == Constants.SERVICE_CONNECTING || connectionState == Constants.SERVICE_RECONNECTING);

        // Tracking without a fix (paused, locating) and uploading without a connection
        // (connecting, reconnecting) are what the status line reports.
        boolean noGps = serviceState == Constants.SERVICE_PAUSED || serviceState == Constants.SERVICE_CONNECTING || serviceState == Constants.SERVICE_RECONNECTING;
        boolean noConnection = connectionState == Constants.SERVICE_PAUSED || connectionState == Constants.SERVICE_CONNECTING || connectionState == Constants.SERVICE_RECONNECTING;
        // Both flags together are tested first so the combined message wins. For example, tracking
        // SERVICE_RUNNING with connection SERVICE_RECONNECTING gives noGps false and noConnection
        // true, so the text is no_connection_to_server; with neither flag set the line is cleared.
        if (noGps && noConnection) {
            getStatusTextView().setText(R.string.no_gps_signal_and_no_connection);
        } else if (noGps) {
            getStatusTextView().setText(R.string.no_gps_signal);
        } else if (noConnection) {
            getStatusTextView().setText(R.string.no_connection_to_server);
        } else {
            getStatusTextView().setText("");
        }

        // The icon shows only while the current activity equals DetectedActivity.STILL; any other
        // type hides it.
        getStatusParkingIcon().setVisibility(state.getCurrentActivity() == DetectedActivity.STILL ? View.VISIBLE : View.GONE);

        // Repeated broadcasts with an invalid server show the popup only once, as the flag is set
        // before showing it and never cleared.
        if (!state.getServer().isValidServer() && !notRegisteredShown) {
            notRegisteredShown = true;
            showTooltip(R.layout.notregistered_popup);
        }
    }

    private void showProgress(int currentTime, int totalTime) {
        // Zero for both means the reconnect wait is over.
        if (currentTime == 0 && totalTime == 0) {
            getProgressLayout().setVisibility(View.GONE);
        } else {
            getProgressLayout().setVisibility(View.VISIBLE);
            // Max is set before progress because ProgressBar clamps progress to the current max:
            // with an old max of 10, a new max of 30 and current time 20, setting progress first
            // would store 10.
            getProgressBar().setMax(totalTime);
            getProgressBar().setProgress(currentTime);
        }
    }

    /**
     * Each getter runs findViewById on every call rather than caching; the ids must exist in
     * activity_main_screen for the lookups to find anything.
     */
    CheckBox getTrackingToggle() { return (CheckBox) findViewById(R.id.trackingToggle); }

    CheckBox getUploadToggle() { return (CheckBox) findViewById(R.id.uploadToggle); }

    TextView getStatusTextView() { return (TextView) findViewById(R.id.statusTextView); }

    View getStatusParkingIcon() { return findViewById(R.id.statusParkingIcon); }

    Button getSosButton() { return (Button) findViewById(R.id.sosButton); }

    View getProgressLayout() { return findViewById(R.id.progressLayout); }

    ProgressBar getProgressBar() { return (ProgressBar) findViewById(R.id.progressBar); }

    View getCameraLayout() { return findViewById(R.id.cameraLayout); }

    Button getCameraButton() { return (Button) findViewById(R.id.cameraButton); }

    ImageView getCameraPreview() { return (ImageView) findViewById(R.id.cameraPreview); }

    private void registerBroadcastReceivers() {
        updateReceiver = new TrackingServiceUpdateReceiver();
        // One receiver takes six actions; each string must match the one compared in onReceive
        // exactly, including the differing action and ui prefixes.
        IntentFilter filter = new IntentFilter("com.obmelio.android.tracker.action.SERVICE_STATE");
        filter.addAction("com.obmelio.android.tracker.action.PROGRESS_UPDATE");
        filter.addAction("com.obmelio.android.tracker.ui.ENDPOINT_NOT_SUPPLIED");
        filter.addAction("com.obmelio.android.tracker.ui.ENDPOINT_CONFIG_MISSING_PARAMETERS");
        filter.addAction("com.obmelio.android.tracker.ui.UPLOAD_FAILED_TO_START");
        filter.addAction("com.obmelio.android.tracker.action.TRACKER_UNREGISTERED");
        registerReceiver(updateReceiver, filter);
    }

    /**
     * Shows what the tracking service broadcasts: its state, reconnect progress and the toasts it
     * asks for.
     */
    private class TrackingServiceUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null || action.isEmpty())
                return;

            if (action.equals("com.obmelio.android.tracker.action.SERVICE_STATE")) {
                // State and picture are read independently: a broadcast may carry either, both or
                // neither, and a missing one leaves its part of the screen unchanged.
                ServiceState state = intent.getParcelableExtra("state");
                if (state != null)
                    showState(state);

                Bitmap picture = intent.getParcelableExtra("picture");
                if (picture != null)
                    getCameraPreview().setImageBitmap(picture);
            } else if (action.equals("com.obmelio.android.tracker.action.PROGRESS_UPDATE")) {
                // Missing extras read as 0, so a PROGRESS_UPDATE without both times hides the
                // progress layout.
                showProgress(intent.getIntExtra("CURRENT_TIME", 0), intent.getIntExtra("TOTAL_TIME", 0));
            } else if (action.equals("com.obmelio.android.tracker.ui.ENDPOINT_NOT_SUPPLIED")) {
                // Only this case changes a toggle, clearing the upload tick; the other three
                // toasts leave the screen as it is.
                getUploadToggle().setChecked(false);
                Toast.makeText(MainScreen.this, R.string.toast_endpoint_not_supplied, Toast.LENGTH_SHORT).show();
            } else if (action.equals("com.obmelio.android.tracker.ui.ENDPOINT_CONFIG_MISSING_PARAMETERS")) {
                Toast.makeText(MainScreen.this, R.string.toast_endpoint_missing_parameters, Toast.LENGTH_SHORT).show();
            } else if (action.equals("com.obmelio.android.tracker.ui.UPLOAD_FAILED_TO_START")) {
                Toast.makeText(MainScreen.this, R.string.toast_upload_failed_start, Toast.LENGTH_SHORT).show();
            } else if (action.equals("com.obmelio.android.tracker.action.TRACKER_UNREGISTERED")) {
                Toast.makeText(MainScreen.this, R.string.toast_successful_unregister, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
