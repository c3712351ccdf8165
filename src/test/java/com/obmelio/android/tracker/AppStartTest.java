package com.obmelio.android.tracker;

import android.app.Application;
import android.content.Context;

import com.obmelio.android.tracker.storage.DiskReliableTrackpointStorage;
import com.obmelio.core.TrackPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppStartTest.UpgradedApp.class)
public class AppStartTest {
    /**
     * An install that still has trackpoints in the old disk buffer when the app starts.
     */
    public static class UpgradedApp extends GlobalApplication {
        @Override
        public void onCreate() {
            Host.resetStatics();
            new DiskReliableTrackpointStorage(this).updateBuffer(Arrays.asList(
                    new TrackPoint(51.5, -0.1, 10d, 5f, 90f, 2f, new Date()),
                    new TrackPoint(51.6, -0.2, 11d, 5f, 90f, 2f, new Date())));
            super.onCreate();
        }
    }

    private GlobalApplication app;

    @Before
    public void setUp() {
        app = (GlobalApplication) Host.app();
    }

    private int storedPoints() throws InterruptedException {
        // The migration runs on its own thread.
        for (int i = 0; i < 100 && app.getTrackpointStorage().getStoredTrackpoints().size() < 2; i++) {
            Thread.sleep(20);
        }
        return app.getTrackpointStorage().getStoredTrackpoints().size();
    }

    @Test
    public void the_first_start_migrates_the_old_trackpoints_and_a_second_start_does_not() throws Exception {
        assertEquals(2, storedPoints());
        assertTrue(app.getDatabaseFactory().getOpenDatabase().exists("runonce:TrackpointStorageInternalToSnappyDBMigration"));

        // The app starts again, as after a restart, with the old buffer still on disk.
        UpgradedApp restarted = new UpgradedApp();
        ReflectionHelpers.callInstanceMethod(Application.class, restarted, "attach",
                ReflectionHelpers.ClassParameter.from(Context.class, app.getBaseContext()));
        restarted.onCreate();
        Thread.sleep(300);

        assertEquals(2, restarted.getTrackpointStorage().getStoredTrackpoints().size());
    }
}
