package com.obmelio.android.tracker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obmelio.android.tracker.data.ServiceState;
import com.obmelio.android.tracker.services.ClickCommandHandler;
import com.obmelio.core.ServerEndpoint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CrsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private final Host host = new Host();
    private GlobalApplication app;

    @Before
    public void setUp() {
        Host.resetStatics();
        Host.grantPermissions();
        app = (GlobalApplication) Host.app();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    private void telephony(boolean present) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, present);
    }

    private ManualRegistration manualRegistration(String server, String port, String phone) {
        ManualRegistration manual = Robolectric.buildActivity(ManualRegistration.class).setup().get();
        ((EditText) manual.findViewById(R.id.ipAddressField)).setText(server);
        ((EditText) manual.findViewById(R.id.portField)).setText(port);
        if (phone != null) {
            ((EditText) manual.findViewById(R.id.phoneNumberField)).setText(phone);
        }
        manual.findViewById(R.id.submitRegistrationButton).performClick();
        return manual;
    }

    private Intent nextActivity() {
        host.settleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 3000);
        return shadowOf(app).getNextStartedActivity();
    }

    private void openLink(String link) {
        Robolectric.buildActivity(ClickCommandHandler.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
    }

    @Test
    public void manual_registration_stores_the_server_and_key_only_when_accepted() {
        telephony(true);
        manualRegistration("", "30175", "+4412345");
        assertEquals(app.getString(R.string.toast_endpoint_missing_parameters), ShadowToast.getTextOfLatestToast());
        ManualRegistration manual = manualRegistration("127.0.0.1", "30175", "+");
        assertNull(shadowOf(manual).getNextStartedActivity());

        manual = manualRegistration("127.0.0.1", "30175", "+4412345");
        RegistrationScreen declined = Robolectric.buildActivity(RegistrationScreen.class, shadowOf(manual).getNextStartedActivity()).setup().get();
        declined.findViewById(R.id.registrationDeclineButton).performClick();
        host.settle();
        assertTrue(declined.isFinishing());
        assertFalse(app.getServerContext().hasServerEndpoint());

        // Without telephony the phone field is hidden, and what the layout leaves in it registers.
        telephony(false);
        manual = manualRegistration("127.0.0.1", "30175", null);
        assertEquals(View.GONE, manual.findViewById(R.id.phoneNumberField).getVisibility());
        RegistrationScreen registration = Robolectric.buildActivity(RegistrationScreen.class, shadowOf(manual).getNextStartedActivity()).setup().get();
        registration.findViewById(R.id.registrationAcceptButton).performClick();
        host.settle();
        assertEquals("127.0.0.1", app.getPreferencesStore().getAttachedServer().getHostname());
        assertEquals(30175, app.getPreferencesStore().getAttachedServer().getPort());
    }

    @Test
    public void the_phone_number_is_stored_and_asked_for_when_uploading_needs_it() {
        telephony(true);
        app.getPreferencesStore().setAttachedServer(new ServerEndpoint("127.0.0.1", 30175));
        MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
        main.findViewById(R.id.uploadToggle).performClick();
        Intent asked = nextActivity();
        assertEquals(PhoneNumberScreen.class.getName(), asked.getComponent().getClassName());

        PhoneNumberScreen screen = Robolectric.buildActivity(PhoneNumberScreen.class, asked).setup().get();
        ((TextView) screen.findViewById(R.id.submit_phone_text)).setText("");
        screen.findViewById(R.id.submit_phone_button).performClick();
        assertEquals(PhoneNumberScreen.class.getName(), nextActivity().getComponent().getClassName());

        screen = Robolectric.buildActivity(PhoneNumberScreen.class, asked).setup().get();
        ((TextView) screen.findViewById(R.id.submit_phone_text)).setText("44 12-345");
        screen.findViewById(R.id.submit_phone_button).performClick();
        assertEquals(SettingsScreen.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals("+4412345", app.getPreferencesStore().getPhoneNumber());
    }

    @Test
    public void unregistering_asks_first_and_then_removes_the_server() {
        app.getPreferencesStore().setAttachedServer(new ServerEndpoint("127.0.0.1", 30175));
        Robolectric.buildActivity(MainScreen.class).setup();
        SettingsScreen settings = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        host.settle();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.unregisterTrackerLayout).getVisibility());

        settings.findViewById(R.id.unregisterTrackerLayout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertTrue(app.getServerContext().hasServerEndpoint());

        settings.findViewById(R.id.unregisterTrackerLayout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertFalse(app.getServerContext().hasServerEndpoint());
        assertEquals(app.getString(R.string.toast_successful_unregister), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.registerTrackerLayout).getVisibility());
    }

    @Test
    public void deep_link_commands_register_unregister_and_wake() {
        // A port that is not a number registers nothing.
        openLink("http://tracker.example/andr/REG,127.0.0.1,port");
        assertNull(nextActivity());

        openLink("http://tracker.example/andr/REG,127.0.0.1,30176,KEY7");
        Intent registration = nextActivity();
        assertEquals(RegistrationScreen.class.getName(), registration.getComponent().getClassName());
        assertEquals("127.0.0.1", registration.getStringExtra("IP_ADDRESS"));
        assertEquals(30176, registration.getIntExtra("PORT_NUMBER", 0));
        assertEquals("KEY7", registration.getStringExtra("REGISTRATION_KEY"));

        // A server already set is not replaced; UNR removes it.
        app.getPreferencesStore().setAttachedServer(new ServerEndpoint("127.0.0.1", 30175));
        openLink("https://tracker.example/andr/REG,10.0.0.1,30176,KEY7");
        assertNull(nextActivity());
        openLink("http://tracker.example/andr?r=UNR");
        assertTrue(host.settleUntil(() -> !app.getServerContext().hasServerEndpoint(), 5000));

        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        openLink("http://tracker.example/andr/WAKE");
        assertTrue(host.settleUntil(() -> app.getPreferencesStore().getServiceState() == 3, 5000));
        assertTrue(host.settleUntil(() -> "ObmeLio Tracker is now tracking your device".equals(ShadowToast.getTextOfLatestToast()), 5000));

        // A link without a command closes without doing anything.
        ClickCommandHandler empty = Robolectric.buildActivity(ClickCommandHandler.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://tracker.example/andr"))).setup().get();
        assertTrue(empty.isFinishing());
    }

    @Test
    public void auto_registration_looks_the_token_up_and_opens_the_registration() throws Exception {
        CrsServer crs = new CrsServer(0, "T0K3N=127.0.0.1:30177:+4499");
        crs.start();
        try {
            app.getSharedPreferences("com.obmelio.android.tracker.constants.GLOBAL_PREFERENCE_KEY", Context.MODE_PRIVATE)
                    .edit().putString("crsAddress", "http://127.0.0.1:" + crs.getPort()).commit();

            openLink("http://tracker.example/andr?qr=T0K3N");
            assertTrue(host.settleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
            Intent registration = shadowOf(app).getNextStartedActivity();
            assertEquals(RegistrationScreen.class.getName(), registration.getComponent().getClassName());
            assertEquals("127.0.0.1", registration.getStringExtra("IP_ADDRESS"));
            assertEquals(30177, registration.getIntExtra("PORT_NUMBER", 0));
            assertEquals("+4499", registration.getStringExtra("REGISTRATION_KEY"));

            app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "T0K3N"));
            assertTrue(host.settleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
            assertEquals(30177, shadowOf(app).getNextStartedActivity().getIntExtra("PORT_NUMBER", 0));

            openLink("http://tracker.example/andr?qr=UNKNOWN");
            host.settle(1000);
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            crs.stop();
        }
    }
}
