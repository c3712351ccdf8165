package com.obmelio.android.tracker;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import com.obmelio.android.tracker.services.TrackingService;
import com.obmelio.core.ServerEndpoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest extends WithStandInServer {
    @Test
    public void boot_resumes_tracking_and_uploading_as_stored() {
        // Nothing to resume: the service comes to the foreground, as Android 8 requires, and leaves.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.settle();
        TrackingService service = host.service(TrackingService.class);
        assertEquals(100, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());
        host.shutdown();

        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app.getPreferencesStore().setAttachedServer(new ServerEndpoint("127.0.0.1", server.getPort()));
        app.getPreferencesStore().setPhoneNumber("+4412345");
        app.getPreferencesStore().setOnlineMode(true);
        app.getPreferencesStore().setServiceState(3);
        app.getPreferencesStore().setConnectionState(1);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(output(), host.settleUntil(() -> output().contains("_Ping"), 10000));
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertFalse(shadowOf(host.service(TrackingService.class)).isForegroundStopped());
    }

    @Test
    public void losing_the_network_waits_to_reconnect_and_getting_it_back_connects_again() {
        uploading();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
        NetworkInfo back = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);

        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, lost));
        assertTrue(host.settleUntil(() -> output().contains("client disconnected"), 5000));
        assertTrue(host.settleUntil(() -> app.getPreferencesStore().getConnectionState() == 4, 5000));

        shadowOf(connectivity).setActiveNetworkInfo(back);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, back));
        assertTrue(host.settleUntil(() -> app.getPreferencesStore().getConnectionState() == 1, 10000));
        assertEquals(2, output().split("client connected").length - 1);
    }

    @Test
    public void charging_and_battery_changes_reach_the_server_as_signals() throws Exception {
        uploading();
        Thread.sleep(1100);

        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertTrue(output(), host.settleUntil(() -> output().contains("Charging=1"), 5000));
        Thread.sleep(1100);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertTrue(host.settleUntil(() -> output().lastIndexOf("Charging=0") > output().indexOf("Charging=1"), 5000));

        Thread.sleep(1100);
        app.sendBroadcast(battery(80, 4100));
        assertTrue(output(), host.settleUntil(() -> output().contains("BatteryLevel=80"), 5000));
        Thread.sleep(1100);
        app.sendBroadcast(battery(79, 4080));
        assertTrue(output(), host.settleUntil(() -> output().contains("BatteryLevel=79") && output().contains("BatteryVoltage=4.1"), 5000));
    }

    private static Intent battery(int level, int millivolts) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, millivolts);
    }
}
