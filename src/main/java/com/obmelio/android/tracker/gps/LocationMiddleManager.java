package com.obmelio.android.tracker.gps;

import com.obmelio.android.tracker.data.IServiceStateConfigurer;
import com.obmelio.core.settings.ISettingsManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Class that manages the idle timer which sets the service state to connecting when no position
 * arrives within the tracker interval.
 */
public class LocationMiddleManager {
    private Timer timer = null;
    private final IServiceStateConfigurer serviceStateConfigurer;
    private final ISettingsManager settingsManager;

    public LocationMiddleManager(IServiceStateConfigurer mainService, ISettingsManager settingsManager) {
        this.serviceStateConfigurer = mainService;
        this.settingsManager = settingsManager;
    }

    /**
     * Starts the idle timer, replacing any timer that is already running.
     */
    public void start() {
        if (timer != null) {
            stop();
        }

        timer = new Timer();
        // A one-shot task that fires once after the tracker interval in seconds plus one second.
        // For example, 30 gives 31000 ms. Each fix must restart it to delay the connecting state.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Set service state to connecting.
                serviceStateConfigurer.serviceConnecting();
            }
        }, 1000 + (settingsManager.getProfile().getTrackerInterval() * 1000));
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Does nothing while stopped, so a fix never revives a stopped timer. Only start does.
     */
    public void restart() {
        if (timer != null) {
            stop();
            start();
        }
    }
}
