/*
 * Drives the settings screen, activity recognition and debug logging through Robolectric, then
 * checks what the screens, the location manager, the registered receivers and the log files show.
 * Each test begins in setUp, which resets static state, grants permissions and adds an
 * accelerometer to the sensor manager, and ends with tearDown shutting down the host. Activity
 * results enter through the result helper, which starts ActivityRecognitionService with a result
 * extra and waits until the application's current activity matches. The log tests share two
 * helpers: debugSettings opens the screen in debug mode with storage mounted, and todaysLog
 * computes the path of the current day's log file.
 */
package com.obmelio.android.tracker;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.obmelio.android.tracker.data.ServiceState;
import com.obmelio.android.tracker.services.ActivityRecognitionService;
import com.obmelio.android.tracker.services.TrackingService;
import com.obmelio.core.logging.LOG_LEVEL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayServices.class)
public class SettingsTest {
    /**
     * JUnit creates a fresh instance for each test method, so each test gets its own Host, and
     * tearDown shuts down that one.
     */
    private final Host host = new Host();
    private GlobalApplication app;

    @Before
    public void setUp() {
        // Resetting statics before the application is fetched keeps values left by an earlier test
        // in the same JVM out of this one.
        Host.resetStatics();
        Host.grantPermissions();
        app = (GlobalApplication) Host.app();
        // A phone with an accelerometer, where activity detection works.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    @After
    public void tearDown() {
        // The last test calls shutdown itself, so in that test shutdown runs a second time here.
        host.shutdown();
    }

    /**
     * Feeds one detected activity into the app as Play services would: an intent to
     * ActivityRecognitionService carrying an ActivityRecognitionResult under the extra key, with
     * confidence 90 and the current wall and elapsed clocks. It returns only after the app's
     * current activity equals the given one, within 5000 ms, and after one more settle. That way,
     * work set off by the change, such as moving the GPS listener, has run before the caller
     * asserts.
     */
    private void result(int activity) {
        Intent intent = new Intent(app, ActivityRecognitionService.class);
        intent.putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(new DetectedActivity(activity, 90), System.currentTimeMillis(), SystemClock.elapsedRealtime()));
        app.startService(intent);
        // The assert sits in the helper, so a result that never lands fails right here rather than
        // at a later, less telling check.
        assertTrue(host.settleUntil(() -> app.getPlayServicesInformation().getCurrentActivity() == activity, 5000));
        host.settle();
    }

    @Test
    public void an_activity_result_switches_the_gps_and_the_interval() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Starting as ON_FOOT makes the first STILL result a real change of activity.
        app.getPlayServicesInformation().setCurrentActivity(DetectedActivity.ON_FOOT);
        Location last = new Location(LocationManager.GPS_PROVIDER);
        last.setLatitude(51.5);
        last.setLongitude(-0.125);
        // No fix is simulated in this test; with only this last known location available, one
        // stored trackpoint is expected after STILL.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
        MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
        main.findViewById(R.id.trackingToggle).performClick();
        // Waiting for a GPS listener makes sure tracking is running before the first activity
        // result arrives.
        assertTrue(host.settleUntil(() -> !shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(), 5000));

        result(DetectedActivity.STILL);
        // After STILL, every GPS listener is gone with no wait beyond the one inside result, and
        // the parking icon shows.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertEquals(1, app.getTrackpointStorage().getStoredTrackpoints().size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.statusParkingIcon).getVisibility());

        result(DetectedActivity.IN_VEHICLE);
        // IN_VEHICLE brings the GPS listener back, which can take longer than the single settle in
        // result, so the test waits again; the parking icon goes.
        assertTrue(host.settleUntil(() -> !shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(), 5000));
        assertEquals(View.GONE, main.findViewById(R.id.statusParkingIcon).getVisibility());
        // In a vehicle the interval is a fifth of the weighted one: 45 s gives 9 s.
        app.getTrackingInterval().weightInterval(45000);
        assertEquals(9000, app.getTrackingInterval().getInterval());

        // Running after being still brings the GPS back as well.
        result(DetectedActivity.STILL);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        result(DetectedActivity.RUNNING);
        assertTrue(host.settleUntil(() -> !shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(), 5000));

        // Switching activity detection off and on again leaves one listener for the results.
        Intent restart = new Intent(app, TrackingService.class).setAction("com.obmelio.android.tracker.constants.ACTIVITY_LISTENER_START");
        // The second start must not add a receiver: the count checked below stays 1, not 2.
        app.startService(restart);
        app.startService(restart);
        host.settle();
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("com.obmelio.android.tracker.constants.ACTIVITY_RECOGNITION_DATA")).size());
    }

    @Test
    public void the_rows_follow_the_registration_and_the_menu_goes_back() {
        // No ServiceState has arrived yet, so the screen shows the unregistered layout, with the
        // register row visible and the server row gone.
        SettingsScreen settings = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        host.settle();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.registerTrackerLayout).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.serverLayout).getVisibility());
        assertEquals("356938035643809", ((TextView) settings.findViewById(R.id.imeiValue)).getText().toString());
        // While unregistered, tapping the device id icon opens a dialog that holds the
        // not-registered text.
        settings.findViewById(R.id.imeiIcon).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.not_registered_desc));

        Intent state = new Intent("com.obmelio.android.tracker.action.SERVICE_STATE");
        state.putExtra("state", new ServiceState(0, 0, "127.0.0.1", 30175, 0, 0));
        app.sendBroadcast(state);
        host.settle(0);
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.registerTrackerLayout).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.unregisterTrackerLayout).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.phoneNumberLayout).getVisibility());
        assertEquals("127.0.0.1", ((TextView) settings.findViewById(R.id.serverValue)).getText().toString());

        // The menu item starts MainScreen; getNextStartedActivity reads the intent the settings
        // screen sent.
        shadowOf(settings).clickMenuItem(R.id.main_screen_menu_item);
        assertEquals(MainScreen.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void seven_taps_on_the_device_id_turn_debug_mode_on_and_the_debug_row_turns_it_off() {
        SettingsScreen settings = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        View deviceId = settings.findViewById(R.id.imeiLayout);
        // Six taps leave the debug row hidden. The seventh tap, in the next step, switches debug
        // mode on, shows the email, debug and info rows, and sets the log level to VERBOSE.
        for (int i = 0; i < 6; i++) {
            deviceId.performClick();
        }
        assertEquals(View.GONE, settings.findViewById(R.id.debugModeLayout).getVisibility());
        deviceId.performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.emailLogsLayout).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.debugModeLayout).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.debugModeInfoLayout).getVisibility());
        assertEquals(LOG_LEVEL.VERBOSE, GlobalApplication.getLogLevel());

        // Tapping the debug row switches debug mode back off: the info row goes, the level drops
        // to ERROR and the app's debug flag is false.
        settings.findViewById(R.id.debugModeLayout).performClick();
        assertEquals(View.GONE, settings.findViewById(R.id.debugModeInfoLayout).getVisibility());
        assertEquals(LOG_LEVEL.ERROR, GlobalApplication.getLogLevel());
        assertFalse(app.getDebugMode());
    }

    @Test
    public void the_power_saving_box_switches_activity_detection() {
        SettingsScreen settings = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        host.settle();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.powerSavingModeLayout).getVisibility());
        // With power saving off at the start, activity detection has exactly one receiver for its
        // data broadcast once the screen settles.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("com.obmelio.android.tracker.constants.ACTIVITY_RECOGNITION_DATA")).size());

        // The first click checks the box and starts TrackingService with the STOP action. After
        // settling, power saving is stored as on and no receiver is left.
        settings.findViewById(R.id.powerSavingModeValue).performClick();
        assertEquals("com.obmelio.android.tracker.constants.ACTIVITY_LISTENER_STOP", shadowOf(app).peekNextStartedService().getAction());
        host.settle();
        assertTrue(app.getPreferencesStore().getPowerSavingState());
        assertEquals(0, shadowOf(app).getReceiversForIntent(new Intent("com.obmelio.android.tracker.constants.ACTIVITY_RECOGNITION_DATA")).size());

        // A second click unchecks the box and sends START, which registers exactly one receiver
        // again.
        settings.findViewById(R.id.powerSavingModeValue).performClick();
        assertEquals("com.obmelio.android.tracker.constants.ACTIVITY_LISTENER_START", shadowOf(app).peekNextStartedService().getAction());
        host.settle();
        assertFalse(((CheckBox) settings.findViewById(R.id.powerSavingModeValue)).isChecked());
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("com.obmelio.android.tracker.constants.ACTIVITY_RECOGNITION_DATA")).size());
    }

    /**
     * The path is the ObmeLio folder on external storage, holding "log-", then year, month and day
     * joined by dashes, then ".txt", formatted from the clock at each call.
     */
    private File todaysLog() {
        return new File(new File(Environment.getExternalStorageDirectory(), "ObmeLio"),
                "log-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt");
    }

    /**
     * Mounted storage and debug mode are set before the screen is built, so the screen opens with
     * its debug rows and the log file can be written. Callers still wait for the file to appear.
     */
    private SettingsScreen debugSettings() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app.setDebugMode(true);
        SettingsScreen settings = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        host.settle();
        return settings;
    }

    @Test
    public void email_logs_attaches_todays_log() throws Exception {
        SettingsScreen settings = debugSettings();
        // Today's file shows up only after the host settles, so the test polls for up to 5000 ms
        // instead of checking at once.
        assertTrue(host.settleUntil(() -> todaysLog().exists(), 5000));

        settings.findViewById(R.id.emailLogsLayout).performClick();
        // The email intent is an ACTION_CHOOSER whose EXTRA_INTENT wraps an ACTION_SEND. That
        // intent's EXTRA_STREAM Uri has today's log as its path.
        assertTrue(host.settleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(todaysLog().getAbsolutePath(), ((android.net.Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    @Test
    public void clear_logs_deletes_todays_log_and_old_logs_go_when_the_service_ends() throws Exception {
        SettingsScreen settings = debugSettings();
        assertTrue(host.settleUntil(() -> todaysLog().exists(), 5000));
        // An older log sits beside today's, with its modification time moved back 8 days. That is
        // 8 × 24 × 3600 × 1000 = 691,200,000 ms, and the L keeps the product in long.
        File old = new File(todaysLog().getParentFile(), "log-2000-01-01.txt");
        assertTrue(old.createNewFile());
        assertTrue(old.setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000));

        // Clearing logs deletes today's file, which the success toast confirms. The older file
        // stays until the host shuts down, after which it is gone.
        settings.findViewById(R.id.clearLogsLabel).performClick();
        assertTrue(host.settleUntil(() -> app.getString(R.string.toast_log_clear_success).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(todaysLog().exists());

        assertTrue(old.exists());
        host.shutdown();
        assertFalse(old.exists());
    }
}
