package com.obmelio.android.tracker;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import standin.TrackingServer;

import static org.junit.Assert.assertTrue;

/**
 * Base of the tests that run a job against the stand-in tracking server: a fresh app on a phone
 * whose user granted the permissions, the server on a free port, and both stopped afterwards.
 */
public abstract class WithStandInServer {
    protected final Host host = new Host();
    private final ByteArrayOutputStream serverOutput = new ByteArrayOutputStream();
    protected TrackingServer server;
    protected GlobalApplication app;

    @Before
    public void startServer() throws Exception {
        Host.resetStatics();
        Host.grantPermissions();
        app = (GlobalApplication) Host.app();
        server = new TrackingServer(0, new PrintStream(serverOutput, true));
        server.start();
    }

    @After
    public void stopAll() throws Exception {
        host.shutdown();
        server.stop();
    }

    /**
     * What the server printed so far.
     */
    protected String output() {
        return serverOutput.toString();
    }

    /**
     * Opens the main screen, registers the server and turns uploading on, as a user does.
     */
    protected MainScreen uploading() {
        MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
        host.registerServer(server.getPort());
        main.findViewById(R.id.uploadToggle).performClick();
        assertTrue(host.settleUntil(() -> app.getPreferencesStore().getConnectionState() == 1, 10000));
        return main;
    }
}
