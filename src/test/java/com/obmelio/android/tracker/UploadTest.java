/*
 * Checks the upload path against WithStandInServer's server: pairing, sending stored points,
 * acknowledgement, rejection, and the $FRCMD commands the server sends back. Each test drives
 * MainScreen's toggles or starts services directly. It then waits through host.settleUntil for
 * storage, preference state, notifications or the server's output text. output() holds what the
 * server received and did, and the tests search it for the pairing sentence, fixes and the SOS
 * signal.
 */
package com.obmelio.android.tracker;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;

import com.obmelio.android.tracker.notifications.ObmeLioServerNotificationService;
import com.obmelio.android.tracker.services.TrackingService;
import com.obmelio.core.StoredTrackpoint;
import com.obmelio.core.TrackPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadTest extends WithStandInServer {
    @Test
    public void uploading_pairs_and_sends_the_stored_fixes_until_the_server_acknowledges_them() {
        // One point is stored before the screen opens, so the first upload has something to send.
        app.getTrackpointStorage().storeTrackpoint(new TrackPoint(51.5, -0.125, 10d, 5f, 90f, 2f, new Date()));
        MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();

        // No server yet: the toggle says so.
        main.findViewById(R.id.uploadToggle).performClick();
        host.settle();
        // Before registerServer there is no endpoint, so the toggle only reports that in a toast.
        assertEquals(app.getString(R.string.toast_endpoint_not_supplied), ShadowToast.getTextOfLatestToast());

        host.registerServer(server.getPort());
        // The tracker sends nothing in the first second after it starts.
        host.settle(1100);
        main.findViewById(R.id.uploadToggle).performClick();

        // Storage empties only after the server acknowledges the point, which can take several
        // round trips; hence the 15000 ms wait.
        assertTrue(host.settleUntil(() -> app.getTrackpointStorage().getStoredTrackpoints().isEmpty(), 15000));
        // "<--" marks what the server received: the pairing sentence with the phone field followed
        // by the device id.
        assertTrue(output().contains("<-- $FRPAIR,+4412345,356938035643809"));
        assertTrue(output().contains("fix: 51.5, -0.125"));
        // After pairing, connection state 1 and pair state true are stored. Turning upload off
        // then closes the connection, the server logs the disconnect, and the state goes back to
        // 0.
        assertTrue(host.settleUntil(() -> app.getPreferencesStore().getConnectionState() == 1, 5000));
        assertTrue(app.getPreferencesStore().getPairState());

        main.findViewById(R.id.uploadToggle).performClick();
        assertTrue(host.settleUntil(() -> output().contains("client disconnected"), 5000));
        assertEquals(0, app.getPreferencesStore().getConnectionState());
    }

    @Test
    public void a_device_without_telephony_pairs_with_its_id_alone() {
        // Without the telephony feature the phone field is hidden, so registerServer gets null for
        // it and the pairing sentence has an empty field between two commas.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();

        // The phone field is hidden, so the registration carries no key.
        host.registerServer(server.getPort(), null);
        host.settle(1100);
        main.findViewById(R.id.uploadToggle).performClick();

        assertTrue(output(), host.settleUntil(() -> output().contains("<-- $FRPAIR,,356938035643809"), 10000));
        assertTrue(host.settleUntil(() -> app.getPreferencesStore().getPairState(), 5000));
    }

    @Test
    public void the_server_commands_reach_the_app() throws Exception {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // uploading() returns the main screen with uploading already running against the server.
        MainScreen main = uploading();

        // Tracking with a fix, so that a new profile changes the GPS interval.
        main.findViewById(R.id.trackingToggle).performClick();
        assertTrue(host.settleUntil(() -> !shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(), 5000));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.125);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        // One fix is enough here, because the test only needs the state to reach 1 before the
        // profile change.
        assertTrue(host.settleUntil(() -> app.getPreferencesStore().getServiceState() == 1, 5000));

        // Setting connection state 4 first makes the return to 1 after _Ping observable.
        app.getPreferencesStore().setConnectionState(4);
        server.send("$FRCMD,1,_Ping,Inline");
        assertTrue(host.settleUntil(() -> app.getPreferencesStore().getConnectionState() == 1, 5000));

        server.send("$FRCMD,2,_Notify,Inline,Dispatch job,/jobs/7,Pick up at the depot,Dispatch,2,false");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The count is compared with 1, not 0, because one notification is already active before
        // this one arrives.
        assertTrue(host.settleUntil(() -> notifications.getActiveNotifications().length > 1, 5000));
        Notification notification = shadowOf(notifications).getNotification("Dispatch", 110);
        // While the main screen is open the notification is silent and a toast shows it.
        assertEquals("Silent", notification.getChannelId());
        assertEquals("Important: Dispatch job", ShadowToast.getTextOfLatestToast());
        // Tapping the notification opens its URL with ACTION_VIEW.
        notification.contentIntent.send();
        host.settle();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1/jobs/7", browser.getDataString());

        // AuthError clears the stored pair state.
        server.send("$FRCMD,3,AuthError,Inline");
        assertTrue(host.settleUntil(() -> !app.getPreferencesStore().getPairState(), 5000));

        // Profile id 2 is stored and the GPS is asked again; the last recorded request has an
        // interval of 10000 ms.
        server.send("$FRCMD,4,_SetProfile,Inline,2,Fast,10,50,20,0");
        assertTrue(host.settleUntil(() -> app.getSettingsProfileStore().getSettingsProfile().getId() == 2, 5000));
        host.settle();
        List<LocationRequest> requests = shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER);
        assertEquals(10000, requests.get(requests.size() - 1).getIntervalMillis());

        // Tracking is toggled off before the poll, so the reply to _PollPosition has to use the
        // last known location, 48.75, 2.25, set just below.
        main.findViewById(R.id.trackingToggle).performClick();
        fix.setLatitude(48.75);
        fix.setLongitude(2.25);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        server.send("$FRCMD,5,_PollPosition,Inline");
        assertTrue(output(), host.settleUntil(() -> output().contains("fix: 48.75, 2.25"), 5000));
    }

    @Test
    public void each_notification_category_keeps_its_own_list() throws Exception {
        uploading();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // A message longer than one read arrives whole, up to its category; an urgency that is not
        // a number is the normal one.
        server.send("$FRCMD,1,_Notify,Inline,Dispatch job,/jobs/7,Pick up at the depot" + " and on".repeat(300) + ",Dispatch,soon,false");
        assertTrue(host.settleUntil(() -> shadowOf(notifications).getNotification("Dispatch", 110) != null, 5000));

        // With the main screen left, the service takes a note without a title too; two of them
        // share their category's list.
        app.startService(new Intent(app, TrackingService.class).setAction("com.obmelio.android.tracker.action.UI_INACTIVE"));
        // The note carries only Url and Message; the second copy differs only in Url, so the
        // General notification counts 2.
        Intent note = new Intent(app, ObmeLioServerNotificationService.class).setAction("Notify")
                .putExtra("Url", "http://127.0.0.1/notes/1").putExtra("Message", "Call the office");
        app.startService(note);
        app.startService(new Intent(note).putExtra("Url", "http://127.0.0.1/notes/2"));
        assertTrue(host.settleUntil(() -> {
            Notification general = shadowOf(notifications).getNotification("General", 110);
            return general != null && general.number == 2;
        }, 5000));

        // Swiping that category away clears its list, so the same note shows again.
        shadowOf(notifications).getNotification("General", 110).deleteIntent.send();
        notifications.cancel("General", 110);
        host.settle();
        app.startService(note);
        assertTrue(host.settleUntil(() -> shadowOf(notifications).getNotification("General", 110) != null, 5000));
    }

    @Test
    public void a_point_the_server_rejects_stays_stored_and_goes_again() throws Exception {
        MainScreen main = uploading();
        // The server's next answer is a rejection, which the first point sent gets.
        server.send("$FRERR,1,_SendMessage,Rejected");
        host.settle(1100);

        main.findViewById(R.id.sosButton).performClick();
        assertTrue(output(), host.settleUntil(() -> output().contains("SosButton=1"), 10000));
        host.settle();
        List<StoredTrackpoint> stored = app.getTrackpointStorage().getStoredTrackpoints();
        // The rejected point stays in storage, along with any others sent with it.
        assertFalse(stored.isEmpty());
        // Before any fix each point carries its signal alone, with no readings.
        for (StoredTrackpoint point : stored) {
            assertFalse(point.trackPoint.hasAltitude);
            assertFalse(point.trackPoint.hasAccuracy);
        }

        // After another 1100 ms a second SOS goes out; this time the points are accepted and every
        // stored point leaves storage within 10000 ms.
        host.settle(1100);
        main.findViewById(R.id.sosButton).performClick();
        assertTrue(host.settleUntil(() -> app.getTrackpointStorage().getStoredTrackpoints().isEmpty(), 10000));
    }
}
