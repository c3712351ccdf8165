/*
 * Settings activity that shows and changes tracker state by sending action intents to
 * TrackingService and redrawing its rows from SERVICE_STATE broadcasts. onCreate restores the
 * power-saving checkbox, registers the broadcast receiver and wires the click handlers. onStart
 * and onStop tell the service when the screen is visible, and onDestroy unregisters the receiver.
 * A tap counter on the device-id row toggles a debug mode, kept in GlobalApplication, that shows
 * log and build-info rows. Views are looked up by id on every call through small getters rather
 * than cached.
 */
package com.obmelio.android.tracker;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obmelio.android.tracker.data.ServiceState;
import com.obmelio.android.tracker.information.PhoneInformation;
import com.obmelio.android.tracker.services.ClearLogsService;
import com.obmelio.android.tracker.services.SendLogByEmailService;
import com.obmelio.android.tracker.services.TrackingService;

public class SettingsScreen extends AppCompatActivity {
    /**
     * Application object cast from the application context; it holds the preferences store and the
     * debug-mode flag, both of which outlive this activity.
     */
    private GlobalApplication app;
    /**
     * Created in onCreate and unregistered in onDestroy; kept in a field so the same instance is
     * passed to unregisterReceiver.
     */
    private TrackingServiceUpdateReceiver updateReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fetched first because the power-saving check below and every later handler read
        // preferences or debug state through it.
        app = (GlobalApplication)getApplicationContext();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_screen);

        // Without activity detection the whole power-saving row is hidden, so the checkbox is only
        // restored where it is shown.
        if (PhoneInformation.supportsActivityDetection(this)) {
            if (app.getPreferencesStore().getPowerSavingState()) {
                getPowerSavingCheckbox().setChecked(true);
            } else {
                getPowerSavingCheckbox().setChecked(false);
            }
        } else {
            getPowerSavingLayout().setVisibility(View.GONE);
        }


        // Registered for the whole span from onCreate to onDestroy, so state broadcasts still
        // update the views while the activity is stopped.
        registerBroadcastReceivers();


        // Must run after setContentView, since every getter used there calls findViewById and
        // would get null before the layout is inflated.
        setupUiEvents();
    }

    @Override
    protected void onStart() {
        // Tells TrackingService the UI is showing; onStop sends the matching UI_INACTIVE action,
        // so the two must stay paired.
        Intent intent = new Intent(this, TrackingService.class);
        intent.setAction("com.obmelio.android.tracker.action.UI_ACTIVE");
        startService(intent);

        super.onStart();

        // Debug mode is held by the application object and so survives activity recreation; the
        // counter is set to 7 to match the on state, and setDebug(true) re-shows the debug rows in
        // this new view hierarchy.
        if (app.getDebugMode()) {
            hiddenTaps = 7;
            setDebug(true);
        } else {
            hiddenTaps = 0;
        }
    }

    @Override
    protected void onStop() {
        Intent intent = new Intent(this, TrackingService.class);
        intent.setAction("com.obmelio.android.tracker.action.UI_INACTIVE");
        startService(intent);

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        unregisterBroadcastReceivers();

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == R.id.main_screen_menu_item) {
            Intent intent = new Intent(this, MainScreen.class);
            startActivity(intent);
        }
        if (itemId == R.id.about_screen_menu_item) {
            Intent intent = new Intent(this, SettingsScreen.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Both the device-id row and the debug-mode row feed the same hiddenTapTapped counter, so
     * tapping the debug row while debug mode is on switches it off.
     */
    void setupUiEvents() {
        getPhoneNumberLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePhoneNumber();
            }
        });

        getUnregisterTrackerLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unregisterServer();
            }
        });

        getRegisterTrackerLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerServer();
            }
        });

        getHiddenTapPanel().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hiddenTapTapped();
            }
        });

        getEmailLogsLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailLogs();
            }
        });

        getClearLogsLabel().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Log clearing has no confirmation step; the intent carries no action, only a
                // start request to ClearLogsService.
                startService(new Intent(getApplicationContext(), ClearLogsService.class));
            }
        });

        getDebugModeLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hiddenTapTapped();
            }
        });

        // Views are looked up on the dialog only after show(), because the dialog's content view
        // is not created before then.
        getImeiIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                LayoutInflater factory = getLayoutInflater();

                final AlertDialog dialog = new AlertDialog.Builder(SettingsScreen.this)
                        .setView(factory.inflate(R.layout.tooltip_appid, null))
                        .setIcon(R.drawable.ic_alert_icon)
                        .show();

                TextView notRegisteredDesc = (TextView) dialog.findViewById(R.id.not_registered_desc);
                // Links in this text only respond to taps once LinkMovementMethod is set.
                if (notRegisteredDesc != null)
                    notRegisteredDesc.setMovementMethod(LinkMovementMethod.getInstance());

                View.OnClickListener dismiss = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                };

                // Tapping the title row closes the dialog; this lookup is not null-checked, so the
                // tooltip layout must contain that id.
                dialog.findViewById(R.id.not_registered_title_layout).setOnClickListener(dismiss);
            }
        });

        // Filled once per creation from PhoneInformation, not from the service broadcast.
        getImeiValue().setText(PhoneInformation.getDeviceId(this));

        // The preference is written before the service is messaged; TrackingInterval also picks
        // its strategy from this same preference.
        getPowerSavingCheckbox().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox)v;
                if (checkBox.isChecked()) {
                    app.getPreferencesStore().setPowerSavingState(true);
                    startPowerSaving();
                } else {
                    app.getPreferencesStore().setPowerSavingState(false);
                    stopPowerSaving();
                }
            }
        });
    }

    /**
     * Power saving means no activity listening, so starting it sends ACTIVITY_LISTENER_STOP;
     * stopPowerSaving sends the opposite START action.
     */
    private void startPowerSaving() {
        Intent intent = new Intent(this.getApplicationContext(), TrackingService.class);
        intent.setAction("com.obmelio.android.tracker.constants.ACTIVITY_LISTENER_STOP");
        this.startService(intent);
    }

    private void stopPowerSaving() {
        Intent intent = new Intent(getApplicationContext(), TrackingService.class);
        intent.setAction("com.obmelio.android.tracker.constants.ACTIVITY_LISTENER_START");
        startService(intent);
    }

    /**
     * Taps counted toward enabling debug mode; onStart sets it to 0, or to 7 when debug mode is
     * already on.
     */
    private int hiddenTaps;
    /**
     * With debug off, taps only count and tap 3 shows a hint; the seventh passes hiddenTaps > 6
     * and calls setDebug(true). Trace: from 0, seven taps reach 7 and switch debug on; the next
     * tap sees getDebugMode() true, switches it off and resets the count to 0.
     */
    private void hiddenTapTapped() {
        hiddenTaps++;

        if (hiddenTaps == 3) {
            Toast.makeText(SettingsScreen.this, "Keep tapping to turn debug mode on", Toast.LENGTH_SHORT).show();
        }

        if (hiddenTaps > 6 || app.getDebugMode()) {
            if (app.getDebugMode()) {
                setDebug(false);
                // Turning it on again takes seven taps again.
                hiddenTaps = 0;
                Toast.makeText(SettingsScreen.this, "Debug mode switched off", Toast.LENGTH_SHORT).show();
            } else {
                setDebug(true);
                Toast.makeText(SettingsScreen.this, "Debug mode switched on", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Writes the flag to the application object and shows or hides the three debug rows together;
     * the info texts are only refreshed when enabling.
     */
    private void setDebug(boolean enable) {
        if(enable){
            app.setDebugMode(true);
            getEmailLogsLayout().setVisibility(View.VISIBLE);
            getDebugModeLayout().setVisibility(View.VISIBLE);
            getDebugModeInfoLayout().setVisibility(View.VISIBLE);

            getDebugModeInfoBuildNumber().setText("Version: 1.0.212");
            getDebugModeInfoBuildConfig().setText("Variant: Release");

            if (PhoneInformation.supportsGarminFMI()) {
                getDebugModeInfoGarmin().setText("Garmin FMI: Enabled");
            } else {
                getDebugModeInfoGarmin().setText("Garmin FMI: Disabled");
            }
        }else{
            app.setDebugMode(false);
            getEmailLogsLayout().setVisibility(View.GONE);
            getDebugModeLayout().setVisibility(View.GONE);
            getDebugModeInfoLayout().setVisibility(View.GONE);
        }
    }

    /**
     * Only the positive button sends UNREGISTER_TRACKER; the negative button has no listener, so
     * it just closes the dialog.
     */
    private void unregisterServer() {
        LayoutInflater factory = getLayoutInflater();

        new AlertDialog.Builder(this)
                .setView(factory.inflate(R.layout.unregister_confirmation, null))
                .setIcon(R.drawable.ic_alert_icon)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getApplicationContext(), TrackingService.class);
                        intent.setAction("com.obmelio.android.tracker.action.UNREGISTER_TRACKER");
                        startService(intent);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    private void registerServer() {
        Intent intent = new Intent(this, ManualRegistration.class);
        startActivity(intent);
    }

    private void changePhoneNumber() {
        Intent intent = new Intent(getApplicationContext(), PhoneNumberScreen.class);
        // FLAG_ACTIVITY_NEW_TASK lets PhoneNumberScreen open in a separate task rather than on top
        // of this one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void emailLogs() {
        // setDebug shows and hides the row that triggers this.
        Intent intent = new Intent(this.getApplicationContext(), SendLogByEmailService.class);
        this.startService(intent);
    }

    View getPhoneNumberLayout() {
        return findViewById(R.id.phoneNumberLayout);
    }

    View getUnregisterTrackerLayout() {
        return findViewById(R.id.unregisterTrackerLayout);
    }

    View getRegisterTrackerLayout() {
        return findViewById(R.id.registerTrackerLayout);
    }

    View getServerLayout() {
        return findViewById(R.id.serverLayout);
    }

    TextView getServerValue() {
        return (TextView) findViewById(R.id.serverValue);
    }

    View getImeiIcon() {
        return findViewById(R.id.imeiIcon);
    }

    TextView getImeiValue() {
        return (TextView) findViewById(R.id.imeiValue);
    }

    /**
     * The hidden debug tap target is the device-id row itself.
     */
    View getHiddenTapPanel() {
        return findViewById(R.id.imeiLayout);
    }

    View getEmailLogsLayout() {
        return findViewById(R.id.emailLogsLayout);
    }

    View getDebugModeLayout() {
        return findViewById(R.id.debugModeLayout);
    }

    View getClearLogsLabel() {
        return findViewById(R.id.clearLogsLabel);
    }

    View getDebugModeInfoLayout() {
        return findViewById(R.id.debugModeInfoLayout);
    }

    TextView getDebugModeInfoBuildNumber() { return (TextView) findViewById(R.id.debugModeInfoBuildNumber); }

    TextView getDebugModeInfoBuildConfig() { return (TextView) findViewById(R.id.debugModeInfoBuildConfig); }

    TextView getDebugModeInfoPortNumber() { return (TextView) findViewById(R.id.debugModeInfoPortNumber); }

    TextView getDebugModeInfoGarmin() { return (TextView) findViewById(R.id.debugModeInfoGarmin); }

    CheckBox getPowerSavingCheckbox() { return (CheckBox) findViewById(R.id.powerSavingModeValue); }

    View getPowerSavingLayout() { return findViewById(R.id.powerSavingModeLayout); }

    /**
     * SERVICE_STATE is the only action in the filter, so onReceive's action check matches every
     * intent delivered here.
     */
    private void registerBroadcastReceivers() {
        updateReceiver = new TrackingServiceUpdateReceiver();
        registerReceiver(updateReceiver, new IntentFilter("com.obmelio.android.tracker.action.SERVICE_STATE"));
    }

    /**
     * Must be called only after registerBroadcastReceivers; unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    private void unregisterBroadcastReceivers() {
        unregisterReceiver(updateReceiver);
    }

    /**
     * Inner class so it can reach the activity's view getters; registered without a handler, it
     * runs on the main thread, where changing views is allowed.
     */
    private class TrackingServiceUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null || action.isEmpty())
                return;

            Log.d("SettingsScreen", action);

            if (action.equals("com.obmelio.android.tracker.action.SERVICE_STATE")) {
                Log.i("MainScreen", "You got the service state back!");
                // A broadcast without a state extra is ignored, leaving the views as they were.
                ServiceState state = intent.getParcelableExtra("state");
                if (state == null)
                    return;

                // A valid server shows the unregister, phone number, server and port rows;
                // otherwise only the register row shows. Register and unregister swap with
                // INVISIBLE and keep their space, while the other rows use GONE and collapse.
                if (state.getServer().isValidServer()) {
                    getRegisterTrackerLayout().setVisibility(View.INVISIBLE);
                    getUnregisterTrackerLayout().setVisibility(View.VISIBLE);
                    getPhoneNumberLayout().setVisibility(View.VISIBLE);
                    getServerValue().setText(state.getServer().getHostname());
                    getDebugModeInfoPortNumber().setVisibility(View.VISIBLE);
                    getDebugModeInfoPortNumber().setText("Port: " + state.getServer().getPort());
                    getServerLayout().setVisibility(View.VISIBLE);
                } else {
                    getRegisterTrackerLayout().setVisibility(View.VISIBLE);
                    getUnregisterTrackerLayout().setVisibility(View.INVISIBLE);

                    getPhoneNumberLayout().setVisibility(View.GONE);
                    getServerLayout().setVisibility(View.GONE);
                    getDebugModeInfoPortNumber().setVisibility(View.GONE);
                }
            }
        }
    }
}
