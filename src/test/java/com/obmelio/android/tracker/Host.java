package com.obmelio.android.tracker;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the app under Robolectric, which records started services but does not
 * run them: each intent the app starts a service with is delivered to that service, created once,
 * and the main looper runs what is posted to it.
 */
public class Host {
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId = 0;

    /**
     * GlobalApplication keeps some singletons in static fields, which outlive a test.
     */
    public static void resetStatics() {
        for (String field : new String[] { "singletonServerContext", "singletonSignalGatherers", "singletonPrefStore" }) {
            ReflectionHelpers.setStaticField(GlobalApplication.class, field, null);
        }
    }

    /**
     * The user granted the permissions the app asks for; the phone has an IMEI.
     */
    public static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setImei("356938035643809");
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Registers the server the way a user does: ManualRegistration, then accept.
     */
    public void registerServer(int port) {
        registerServer(port, "+4412345");
    }

    /**
     * The same with the given key, or with the phone field left as it is when the key is null.
     */
    public void registerServer(int port, String key) {
        ManualRegistration manual = Robolectric.buildActivity(ManualRegistration.class).setup().get();
        ((EditText) manual.findViewById(R.id.ipAddressField)).setText("127.0.0.1");
        ((EditText) manual.findViewById(R.id.portField)).setText(Integer.toString(port));
        if (key != null) {
            ((EditText) manual.findViewById(R.id.phoneNumberField)).setText(key);
        }
        manual.findViewById(R.id.submitRegistrationButton).performClick();
        RegistrationScreen registration = Robolectric.buildActivity(RegistrationScreen.class, shadowOf(manual).getNextStartedActivity()).setup().get();
        registration.findViewById(R.id.registrationAcceptButton).performClick();
        settle();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass.getName(), controller);
        }
        return (T) controller.get();
    }

    /**
     * Destroys the services, as Android does when the app goes, so that their threads stop.
     */
    public void shutdown() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }

    /**
     * Delivers the started services' intents and runs the main looper until nothing is left, for
     * at least the given time, so that work the app hands to its own threads comes back.
     */
    public void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app()).getNextStartedService()) != null) {
                deliver(intent);
                shadowOf(Looper.getMainLooper()).idle();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void settle() {
        settle(300);
    }

    /**
     * Settles until the condition holds, for at most the given time; returns whether it held.
     */
    public boolean settleUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            settle(50);
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        try {
            Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            service(serviceClass);
            ServiceController<? extends Service> controller = services.get(serviceClass.getName());
            controller.withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
