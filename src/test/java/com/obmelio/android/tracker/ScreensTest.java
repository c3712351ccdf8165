package com.obmelio.android.tracker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obmelio.android.tracker.data.ServiceState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        Host.resetStatics();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void the_launcher_opens_the_main_screen_and_asks_for_the_missing_permissions() {
        MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PermissionDialog && dialog.isShowing());
        ((PermissionDialog) dialog).getOpenPermissionsButton().performClick();

        assertArrayEquals(new String[] { "android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_PHONE_STATE" },
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        assertEquals(View.VISIBLE, main.findViewById(R.id.sosButton).getVisibility());

        // The service answers UI_ACTIVE with its state, which has no server yet.
        host.settle();
        AlertDialog notRegistered = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(notRegistered.findViewById(R.id.not_registered_desc));
    }

    @Test
    public void each_screen_opens_from_its_start() {
        MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.about_screen_menu_item);
        SettingsScreen settings = Robolectric.buildActivity(SettingsScreen.class, shadowOf(main).getNextStartedActivity()).setup().get();

        settings.findViewById(R.id.registerTrackerLayout).performClick();
        ManualRegistration manual = Robolectric.buildActivity(ManualRegistration.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        ((EditText) manual.findViewById(R.id.ipAddressField)).setText("127.0.0.1");
        ((EditText) manual.findViewById(R.id.portField)).setText("30175");
        ((EditText) manual.findViewById(R.id.phoneNumberField)).setText("+4412345");
        manual.findViewById(R.id.submitRegistrationButton).performClick();
        RegistrationScreen registration = Robolectric.buildActivity(RegistrationScreen.class, shadowOf(manual).getNextStartedActivity()).setup().get();
        assertEquals("127.0.0.1", ((TextView) registration.findViewById(R.id.registrationServerLabel)).getText().toString());
        assertEquals("30175", ((TextView) registration.findViewById(R.id.registrationPortLabel)).getText().toString());

        settings.findViewById(R.id.imeiIcon).performClick();
        AlertDialog tooltip = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(tooltip.findViewById(R.id.not_registered_desc));
        tooltip.findViewById(R.id.not_registered_title_layout).performClick();

        settings.findViewById(R.id.unregisterTrackerLayout).performClick();
        AlertDialog confirmation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirmation.isShowing());
        confirmation.dismiss();

        // With a registered server the phone row shows.
        Intent state = new Intent("com.obmelio.android.tracker.action.SERVICE_STATE");
        state.putExtra("state", new ServiceState(0, 0, "127.0.0.1", 30175, 0, 0));
        settings.sendBroadcast(state);
        host.settle(0);
        settings.findViewById(R.id.phoneNumberLayout).performClick();
        Intent phone = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(PhoneNumberScreen.class.getName(), phone.getComponent().getClassName());
        Robolectric.buildActivity(PhoneNumberScreen.class, phone).setup();
    }
}
