package com.obmelio.android.tracker;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.obmelio.android.tracker.camera.PhotoCapturer;
import com.obmelio.android.tracker.data.IConnectionStateConfigurer;
import com.obmelio.android.tracker.data.IServiceStateConfigurer;
import com.obmelio.android.tracker.gps.PollPositionHandler;
import com.obmelio.android.tracker.information.PhoneInformation;
import com.obmelio.android.tracker.information.PlayServicesInformation;
import com.obmelio.android.tracker.logging.AndroidLogcatLogger;
import com.obmelio.android.tracker.logging.StorageLogger;
import com.obmelio.android.tracker.network.AuthErrorRepairHandler;
import com.obmelio.android.tracker.network.ObmeLioConnectionInformation;
import com.obmelio.android.tracker.network.PersistingServerContext;
import com.obmelio.android.tracker.network.PingHandler;
import com.obmelio.android.tracker.network.SendMessageHandler;
import com.obmelio.android.tracker.notifications.NotificationHandler;
import com.obmelio.android.tracker.notifications.ServerNotificationHub;
import com.obmelio.android.tracker.services.HeartbeatService;
import com.obmelio.android.tracker.services.IHeartServiceController;
import com.obmelio.android.tracker.services.TrackingService;
import com.obmelio.android.tracker.signals.SignalGatherers;
import com.obmelio.android.tracker.storage.AndroidSettingsManager;
import com.obmelio.android.tracker.storage.IDatabaseFactory;
import com.obmelio.android.tracker.storage.ILogStorage;
import com.obmelio.android.tracker.storage.ISettingsProfileStorage;
import com.obmelio.android.tracker.storage.ITrackerSettings;
import com.obmelio.android.tracker.storage.InternalStorageLogStorage;
import com.obmelio.android.tracker.storage.SharedPrefsTrackerSettings;
import com.obmelio.android.tracker.storage.SnappyTrackpointStorage;
import com.obmelio.android.tracker.upgrade.TrackpointStorageInternalToSnappyDBMigration;
import com.obmelio.core.ServerEndpoint;
import com.obmelio.core.filtering.BearingFilter;
import com.obmelio.core.filtering.DistanceAndVelocityFilter;
import com.obmelio.core.filtering.ITrackpointFilter;
import com.obmelio.core.filtering.TimeFilter;
import com.obmelio.core.logging.ILogger;
import com.obmelio.core.logging.LOG_LEVEL;
import com.obmelio.core.network.ConnectionManager;
import com.obmelio.core.network.IServerContext;
import com.obmelio.core.network.ITrackerCommandHandler;
import com.obmelio.core.settings.ISettingsManager;
import com.obmelio.core.settings.ITrackpointStorage;
import com.obmelio.core.settings.SetProfileHandler;
import com.obmelio.core.settings.SettingsProfile;
import com.obmelio.core.sms.GGSSmsCommandProcessor;
import com.obmelio.core.sms.ISmsCommandProcessor;
import com.obmelio.core.sms.RegistrationCommandParser;
import com.obmelio.core.sms.UnregisterCommandParser;
import com.obmelio.core.sms.WakeCommandParser;
import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.SnappydbException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds lazily built shared services. The static fields outlive any one instance; the instance
 * fields are rebuilt per instance.
 */
public class GlobalApplication extends Application {
    private static GlobalApplication sInstance;
    private static LOG_LEVEL singletonLogLevel = LOG_LEVEL.ERROR;
    private static IServerContext singletonServerContext = null;
    private static SignalGatherers singletonSignalGatherers = null;
    /**
     * One object serves as both getPreferencesStore() and getSettingsProfileStore(), so both views
     * read and write the same preferences.
     */
    private static SharedPrefsTrackerSettings singletonPrefStore = null;
    private String logTag = this.getClass().getSimpleName();
    private ITrackpointStorage singletonTrackpointStorage = null;
    private DB mainDataBase;
    private ILogStorage singletonLogStorage = null;
    private ISettingsManager singletonSettingsManager = null;
    private ILogger singletonLogger = null;
    private ConnectionManager singletonConnectionManager = null;
    ServerNotificationHub singletonServerNotificationHub = null;
    PlayServicesInformation singletonPlayServicesInformation = null;
    TrackingInterval singletonInterval = null;

    public static GlobalApplication get() {
        return sInstance;
    }

    Map<String, Runnable> getAllUpgradeScripts() {
        Map<String, Runnable> scripts = new HashMap<>();

        scripts.put(TrackpointStorageInternalToSnappyDBMigration.class.getSimpleName(), new TrackpointStorageInternalToSnappyDBMigration(this.getLogger(), this.getSelf(), this.getDatabaseFactory()));

        return scripts;
    }

    /**
     * Writes the server, connection state 1 (the code serviceRunning uses) and power saving before
     * sending the start and upload intents to TrackingService.
     */
    public void customBuildSetup() {
        Log.v("GlobalApplication", "Setting up customBuildSetup()");
        ServerEndpoint se = new ServerEndpoint("0", 0);
        Log.d("Predefined server", "0 0");
        ITrackerSettings settings = getPreferencesStore();
        settings.setAttachedServer(se);
        settings.setConnectionState(Constants.SERVICE_RUNNING);
        settings.setPowerSavingState(false);
        Intent intent = new Intent(this, TrackingService.class);
        intent.setAction("com.obmelio.android.tracker.action.START_SERVICE");
        startService(intent);
        intent = new Intent(this, TrackingService.class);
        intent.setAction("com.obmelio.android.tracker.action.START_UPLOAD");
        startService(intent);
    }

    @Override
    public void onCreate() {
        // Set first so that get() works for anything reached during the rest of startup.
        sInstance = this;

        // The log level is chosen before the upgrade scripts are queued, so their logging follows
        // the stored debug setting.
        if (this.getDebugMode()) {
            setLogLevel(LOG_LEVEL.VERBOSE);
        } else {
            setLogLevel(LOG_LEVEL.ERROR);
        }
        Map<String, Runnable> upgradeScripts = this.getAllUpgradeScripts();

        // A single thread runs the scripts one at a time in submission order. HashMap key order is
        // unspecified, so scripts must not depend on each other's order.
        ExecutorService taskExecutor = Executors.newSingleThreadExecutor();

        this.getLogger().v(logTag, "Checking for and running upgrade scripts.");

        for (String script : upgradeScripts.keySet()) {
            this.getLogger().v(logTag, "Checking for running upgrade script: " + script);
            runOnceEver(upgradeScripts.get(script), script, taskExecutor);
        }
        // The scripts handed over still run; the thread ends after the last one.
        taskExecutor.shutdown();

        createNotificationChannels();

        super.onCreate();
    }

    /**
     * The channels TrackingService and ServerNotificationHub post on.
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(Constants.NOTIFICATION_DEFAULT_CHANNEL_ID, Constants.NOTIFICATION_DEFAULT_CHANNEL_ID, NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel(Constants.NOTIFICATION_SILENT_CHANNEL_ID, Constants.NOTIFICATION_SILENT_CHANNEL_ID, NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel(Constants.NOTIFICATION_NORMAL_CHANNEL_ID, Constants.NOTIFICATION_NORMAL_CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(new NotificationChannel(Constants.NOTIFICATION_IMPORTANT_CHANNEL_ID, Constants.NOTIFICATION_IMPORTANT_CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(new NotificationChannel(Constants.NOTIFICATION_URGENT_CHANNEL_ID, Constants.NOTIFICATION_URGENT_CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH));
    }

    /**
     * Without an executor, each call runs the script on its own new thread.
     */
    public boolean runOnceEver(Runnable upgradeScript, String name) {
        return runOnceEver(upgradeScript, name, null);
    }

    /**
     * Returns true only when the script was handed off to run on this call. A missing database or
     * a SnappyDB error returns false and the script is not started.
     */
    public boolean runOnceEver(Runnable upgradeScript, String name, ExecutorService taskExecutor) {
        DB snappydb = getDatabaseFactory().getOpenDatabase();

        if (snappydb == null) {
            this.getLogger().w(logTag, "SnappyDB not present when trying to run '" + name + "' runOnceEver. Returning false for safety.");
            return false;
        }

        try {
            // Runs are keyed as "runonce:" plus the name, so renaming a script makes it run again.
            if (snappydb.exists("runonce:" + name)) {
                this.getLogger().v(logTag, "Script " + name + " previously run.");
                return false;
            }
            this.getLogger().v(logTag, "Script " + name + " not previously run. Running now.");
            if (taskExecutor != null) {
                taskExecutor.execute(upgradeScript);
            } else {
                new Thread(upgradeScript).start();
            }

            // The marker is stored right after the hand-off, before the script has finished.
            // Completion is not tracked, and a script that throws is still marked as run.
            snappydb.put("runonce:" + name, true);

            return true;
        } catch (SnappydbException e) {
            this.getLogger().e(logTag, "SnappyDB failure on runOnceEver. Returning false for safety. (" + e.getMessage() + ")");
            return false;
        }
    }

    public static LOG_LEVEL getLogLevel() {
        return singletonLogLevel;
    }

    public static void setLogLevel(LOG_LEVEL logLevel) {
        singletonLogLevel = logLevel;
    }

    public static boolean shouldLog(LOG_LEVEL proposedLogLevel) {
        // Logged when the proposed level's ordinal is at or above the current one, so this depends
        // on LOG_LEVEL's declaration order.
        return proposedLogLevel.ordinal() >= getLogLevel().ordinal();
    }

    /**
     * Each call returns a new factory, but all of them share mainDataBase, so there is at most one
     * open handle at a time.
     */
    public IDatabaseFactory getDatabaseFactory() {
        return new IDatabaseFactory() {
            @Override
            public DB getOpenDatabase() {
                try {
                    // Reopens the database when it was never opened or has since been closed.
                    if (mainDataBase == null || !mainDataBase.isOpen()) {
                        mainDataBase = DBFactory.open(getSelf(), "obmelio-trackpoint-storage");
                    }
                    return mainDataBase;
                } catch (Exception except) {
                    getLogger().e(logTag, "Could not initiate SnappyDB: " + except.getMessage());
                    // Any open failure gives null, so every caller must check for it.
                    return null;
                }
            }
        };
    }

    /**
     * Persists the flag and also changes the level in memory, so the new level applies before the
     * next restart.
     */
    public void setDebugMode(boolean isInDebugMode) {
        this.getPreferencesStore().setDebugMode(isInDebugMode);
        if (isInDebugMode) {
            setLogLevel(LOG_LEVEL.VERBOSE);
        } else {
            setLogLevel(LOG_LEVEL.ERROR);
        }
    }

    public boolean getDebugMode() {
        ITrackerSettings prefStore = this.getPreferencesStore();
        if (prefStore != null) {
            return prefStore.getDebugMode();
        } else {
            return false;
        }
    }

    public ISmsCommandProcessor getNewSmsCommandProcessor() {
        ISmsCommandProcessor ggsCommandProcessor = new GGSSmsCommandProcessor();

        ggsCommandProcessor.addCommandParser(new RegistrationCommandParser());
        ggsCommandProcessor.addCommandParser(new UnregisterCommandParser());
        ggsCommandProcessor.addCommandParser(new WakeCommandParser());
        return ggsCommandProcessor;
    }

    public IServerContext getServerContext() {
        if (singletonServerContext == null) {
            singletonServerContext = new PersistingServerContext(getPreferencesStore());
        }

        return singletonServerContext;
    }

    public SignalGatherers getSignalGatherers() {
        if (singletonSignalGatherers == null) {
            singletonSignalGatherers = new SignalGatherers();
        }

        return singletonSignalGatherers;
    }

    public ITrackpointStorage getTrackpointStorage() {
        if (singletonTrackpointStorage == null) {
            singletonTrackpointStorage = new SnappyTrackpointStorage(getLogger(), getDatabaseFactory());
        }
        return singletonTrackpointStorage;
    }

    public ITrackerSettings getPreferencesStore() {
        if (singletonPrefStore == null) {
            singletonPrefStore = new SharedPrefsTrackerSettings(this);
        }
        return singletonPrefStore;
    }

    public ISettingsProfileStorage getSettingsProfileStore() {
        if (singletonPrefStore == null) {
            singletonPrefStore = new SharedPrefsTrackerSettings(this);
        }
        return singletonPrefStore;
    }

    public ILogStorage getLogStorage() {
        if (singletonLogStorage == null) {
            singletonLogStorage = new InternalStorageLogStorage(this);
        }
        return singletonLogStorage;
    }

    public ISettingsManager getSettingsManager() {
        // Built once. The stored profile is applied if there is one; otherwise a default is both
        // applied and saved, so later starts find a stored profile.
        if (singletonSettingsManager == null) {
            singletonSettingsManager = new AndroidSettingsManager(this, getSettingsProfileStore());
            ISettingsProfileStorage settingsProfileStore = getSettingsProfileStore();
            SettingsProfile profile = settingsProfileStore.getSettingsProfile();
            if (profile != null) {
                singletonSettingsManager.setProfile(profile);
            } else {
                SettingsProfile defaultProfile = new SettingsProfile(0, "Default", 45, 200, 25, 0);
                singletonSettingsManager.setProfile(defaultProfile);
                settingsProfileStore.setSettingsProfile(defaultProfile);
            }
        }

        return singletonSettingsManager;
    }

    public List<ITrackpointFilter> getDefaultTrackpointFilters() {
        // Returns a fresh list on each call, in the order time, distance/velocity, bearing.
        List<ITrackpointFilter> trackpointFilterList = new ArrayList<ITrackpointFilter>();

        trackpointFilterList.add(new TimeFilter(getLogger()));
        trackpointFilterList.add(new DistanceAndVelocityFilter(getLogger()));
        trackpointFilterList.add(new BearingFilter(getLogger()));

        return trackpointFilterList;
    }

    public ILogger getLogger() {
        if (singletonLogger == null) {
            singletonLogger = new StorageLogger(getLogStorage(), new AndroidLogcatLogger());
        }

        return singletonLogger;
    }

    public ConnectionManager getConnectionManager() {
        if (singletonConnectionManager == null) {
            singletonConnectionManager = new ConnectionManager(getLogger(), new ObmeLioConnectionInformation(getLogger(), PhoneInformation.getDeviceId(this)));
        }

        return singletonConnectionManager;
    }

    public PhotoCapturer getPhotoCapturer() {
        return new PhotoCapturer(getLogger(), getConnectionManager(), this);
    }

    /**
     * State codes used here: 0 stopped, 1 running, 2 paused, 3 connecting.
     */
    public IConnectionStateConfigurer getConnectionStateConfigurer() {
        return new IConnectionStateConfigurer() {

            @Override
            public void serviceRunning() {
                setState(Constants.SERVICE_RUNNING);
            }

            @Override
            public void serviceStopped() {
                setState(Constants.SERVICE_STOPPED);
            }

            @Override
            public void servicePaused() {
                setState(Constants.SERVICE_PAUSED);
            }

            @Override
            public void serviceConnecting() {
                setState(Constants.SERVICE_CONNECTING);
            }

            private void setState(int state) {
                // Only a real change is written and announced. Repeating the current state sends
                // no QUERY_SERVICE_STATE intent.
                if (getPreferencesStore().getConnectionState() != state) {
                    getPreferencesStore().setConnectionState(state);

                    Intent intent = new Intent(getSelf(), TrackingService.class);
                    intent.setAction("com.obmelio.android.tracker.action.QUERY_SERVICE_STATE");
                    startService(intent);
                }
            }
        };
    }

    /**
     * Same codes as the connection configurer, but stored as the service state rather than the
     * connection state.
     */
    public IServiceStateConfigurer getServiceStateConfigurer() {
        return new IServiceStateConfigurer() {

            @Override
            public void serviceRunning() {
                setState(Constants.SERVICE_RUNNING);
            }

            @Override
            public void serviceStopped() {
                setState(Constants.SERVICE_STOPPED);
            }

            @Override
            public void servicePaused() {
                setState(Constants.SERVICE_PAUSED);
            }

            @Override
            public void serviceConnecting() {
                setState(Constants.SERVICE_CONNECTING);
            }

            private void setState(int state) {
                if (getPreferencesStore().getServiceState() != state) {
                    getPreferencesStore().setServiceState(state);

                    Intent intent = new Intent(getSelf(), TrackingService.class);
                    intent.setAction("com.obmelio.android.tracker.action.QUERY_SERVICE_STATE");
                    startService(intent);
                }
            }
        };
    }

    /**
     * Returns fresh handler instances on each call. Ping and SendMessage each get their own
     * connection state configurer, but both write the same stored state.
     */
    public List<ITrackerCommandHandler> getDefaultCommandHandlers() {
        List<ITrackerCommandHandler> trackerCommandHandlers = new ArrayList<ITrackerCommandHandler>();

        trackerCommandHandlers.add(new SetProfileHandler(getLogger(), getSettingsManager()));
        trackerCommandHandlers.add(new NotificationHandler(this.getLogger(), this.getServerContext(), this));
        trackerCommandHandlers.add(new PingHandler(this.getLogger(), this.getConnectionStateConfigurer()));
        trackerCommandHandlers.add(new SendMessageHandler(this.getLogger(), this.getConnectionStateConfigurer(), this.getHeartController()));
        trackerCommandHandlers.add(new AuthErrorRepairHandler(this.getLogger(), this.getPreferencesStore()));
        trackerCommandHandlers.add(new PollPositionHandler(this.getLogger(), this, this.getConnectionManager()));

        return trackerCommandHandlers;
    }

    public ServerNotificationHub getDeeplinkNotificationHub() {
        if (singletonServerNotificationHub == null) {
            singletonServerNotificationHub = new ServerNotificationHub(getLogger(), this);
        }

        return singletonServerNotificationHub;
    }

    /**
     * Each command is delivered as an intent to HeartbeatService whose action is the command name.
     * Those strings must match what the service expects.
     */
    public IHeartServiceController getHeartController() {
        return new IHeartServiceController() {
            @Override
            public void start() {
                Intent intent = new Intent(getSelf(), HeartbeatService.class);
                intent.setAction("Beat");
                startService(intent);
            }

            @Override
            public void stop() {
                Intent intent = new Intent(getSelf(), HeartbeatService.class);
                intent.setAction("Halt");
                startService(intent);
            }

            @Override
            public void pulse() {
                Intent intent = new Intent(getSelf(), HeartbeatService.class);
                intent.setAction("Pulse");
                startService(intent);
            }

            @Override
            public void restart() {
                Intent intent = new Intent(getSelf(), HeartbeatService.class);
                intent.setAction("Restart");
                startService(intent);
            }

            @Override
            public void kill() {
                Intent intent = new Intent(getSelf(), HeartbeatService.class);
                intent.setAction("Kill");
                startService(intent);
            }
        };
    }

    public PlayServicesInformation getPlayServicesInformation() {
        if (singletonPlayServicesInformation == null) {
            singletonPlayServicesInformation = new PlayServicesInformation(getPreferencesStore());
        }

        return singletonPlayServicesInformation;
    }

    public TrackingInterval getTrackingInterval() {
        if (singletonInterval == null) {
            singletonInterval = new TrackingInterval(getLogger(), getPreferencesStore(), PhoneInformation.supportsActivityDetection(this));
        }

        return singletonInterval;
    }

    /**
     * Gives anonymous inner classes the Context, since "this" there refers to the inner object.
     */
    private Context getSelf() {
        return this;
    }

}
