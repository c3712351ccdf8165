/*
 * Exercises tracking and the SOS button, using app, host, server and output inherited from
 * WithStandInServer. GPS fixes enter through fix, which hands each one to Robolectric's location
 * manager on an elapsed clock that moves 10 s per fix. Results are read from trackpoint storage,
 * the stored service state, the main screen and the tracking notification with id 100. In this
 * test the service state goes from 1 after the first fix, to 2 when the GPS is lost, to 3 when it
 * returns, and to 0 when tracking stops.
 */
package com.obmelio.android.tracker;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.obmelio.android.tracker.services.TrackingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest extends WithStandInServer {
    private LocationManager locationManager;

    @Before
    public void setUp() {
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * This is the elapsed-time base for simulated fixes, in nanoseconds. Each fix adds
     * 10_000_000_000 ns (10 s), so fixes land at 10 s, 20 s, 30 s on that clock, starting over
     * with each new test instance.
     */
    private long fixClock = 0;

    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        // Robolectric drops fixes closer together than the GPS interval on its own clock.
        location.setElapsedRealtimeNanos(fixClock += 10_000_000_000L);
        shadowOf(locationManager).simulateLocation(location);
    }

    private Notification trackingNotification() {
        // The tracking notification is looked up by id 100.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
    }

    @Test
    public void tracking_stores_the_fixes_and_shows_its_state_on_the_screen_and_in_the_notification() throws Exception {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();

        // GPS off: a toast and the location settings.
        main.findViewById(R.id.trackingToggle).performClick();
        // The toast arrives only after settling, hence the wait; the location settings activity is
        // started after it.
        assertTrue(host.settleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The GPS receiver is turned off"));
        assertTrue(host.settleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        main.findViewById(R.id.trackingToggle).performClick();
        // With the GPS on, a second tap starts tracking. Before any fix, the notification shows
        // the first icon and the status reads no_gps_signal.
        assertTrue(host.settleUntil(() -> !shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(), 5000));
        host.settle();
        assertEquals(R.drawable.ic_notification_1_0, trackingNotification().getSmallIcon().getResId());
        assertEquals(app.getString(R.string.no_gps_signal), ((android.widget.TextView) main.findViewById(R.id.statusTextView)).getText().toString());

        fix(51.5, -0.125);
        // The first fix is stored and the state moves to 1. The icon then changes to the second
        // drawable, and the notification gains two actions: stop at index 0 and connect at index
        // 1.
        assertTrue(host.settleUntil(() -> app.getTrackpointStorage().getStoredTrackpoints().size() == 1, 5000));
        assertTrue(host.settleUntil(() -> app.getPreferencesStore().getServiceState() == 1, 5000));
        host.settle();
        Notification notification = trackingNotification();
        assertEquals(R.drawable.ic_notification_2_0, notification.getSmallIcon().getResId());
        assertEquals(app.getString(R.string.stop_tracking), notification.actions[0].title.toString());
        assertEquals(app.getString(R.string.connect), notification.actions[1].title.toString());
        assertTrue(((android.widget.CheckBox) main.findViewById(R.id.trackingToggle)).isChecked());

        // A fix after the GPS interval passes the filters; one sooner and a metre on in the same
        // direction does not.
        Thread.sleep(2500);
        // Going from 51.5 to 51.509 is 0.009 degrees of latitude, about 1 km north.
        fix(51.509, -0.125);
        assertTrue(host.settleUntil(() -> app.getTrackpointStorage().getStoredTrackpoints().size() == 2, 5000));
        // This fix is 0.00001 degrees further north, about 1.1 m, and is sent with no wait; after
        // 3500 ms of settling the count is still 2.
        fix(51.50901, -0.125);
        host.settle(3500);
        assertEquals(2, app.getTrackpointStorage().getStoredTrackpoints().size());

        // GPS lost pauses tracking, GPS back resumes it.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // The broadcast makes the app read the provider state again; only the broadcast, not the
        // shadow setting alone, moves the stored state.
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        assertTrue(host.settleUntil(() -> app.getPreferencesStore().getServiceState() == 2, 5000));
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        assertTrue(host.settleUntil(() -> app.getPreferencesStore().getServiceState() == 3, 5000));

        // The notification's stop button stops tracking.
        trackingNotification().actions[0].actionIntent.send();
        assertTrue(host.settleUntil(() -> app.getPreferencesStore().getServiceState() == 0, 5000));
        assertTrue(shadowOf(host.service(TrackingService.class)).isForegroundStopped());
        assertFalse(((android.widget.CheckBox) main.findViewById(R.id.trackingToggle)).isChecked());
    }

    @Test
    public void sos_sends_a_point_with_the_sos_signal() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
        // Registering with the server's port points the tracker's uploads at that server.
        host.registerServer(server.getPort());
        // The tracker sends nothing in the first second after it starts.
        host.settle(1100);

        main.findViewById(R.id.sosButton).performClick();
        host.settle();
        assertEquals("Sending SOS", ShadowToast.getTextOfLatestToast());
        // output() is the failure message, so a timeout after 10000 ms shows what the server did
        // receive.
        assertTrue(output(), host.settleUntil(() -> output().contains("SosButton=1"), 10000));
    }
}
