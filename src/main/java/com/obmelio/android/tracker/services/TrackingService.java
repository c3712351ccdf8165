/*
 * Runs as a started, unbound Android service that coordinates location tracking and uploading to a
 * configured server. onCreate pulls shared collaborators from GlobalApplication, builds a Tracker
 * and a location provider driven by a dedicated looper thread, and resumes tracking if the
 * persisted state asks for it. onStartCommand maps intent actions onto starting, stopping or
 * pausing tracking, toggling upload, configuring the endpoint and following the UI's lifecycle.
 * The tracking state and the connection state live in the preferences store, so they survive
 * process death. Most changes to either state are followed by controlServiceElevation, which
 * chooses foreground or background, and by broadcastServiceState, which tells the UI and refreshes
 * the notification. Slow work runs on a three-thread executor, and the connection manager's events
 * move the connection state forward.
 */
package com.obmelio.android.tracker.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.obmelio.android.tracker.Constants;
import com.obmelio.android.tracker.GlobalApplication;
import com.obmelio.android.tracker.MainScreen;
import com.obmelio.android.tracker.PhoneNumberScreen;
import com.obmelio.android.tracker.R;
import com.obmelio.android.tracker.TrackingInterval;
import com.obmelio.android.tracker.data.IServiceStateConfigurer;
import com.obmelio.android.tracker.data.ServiceState;
import com.obmelio.android.tracker.garmin.FMIService;
import com.obmelio.android.tracker.gps.CellLocationInformation;
import com.obmelio.android.tracker.gps.ObmeLioLocationProvider;
import com.obmelio.android.tracker.information.PhoneInformation;
import com.obmelio.android.tracker.information.PlayServicesInformation;
import com.obmelio.android.tracker.network.AndroidConnectionSetup;
import com.obmelio.android.tracker.network.AndroidUploaderFactory;
import com.obmelio.android.tracker.network.OnlineState;
import com.obmelio.android.tracker.network.SetPairingStateHandler;
import com.obmelio.android.tracker.notifications.ServerNotificationHub;
import com.obmelio.android.tracker.receivers.ActivityRecognitionHandler;
import com.obmelio.android.tracker.receivers.BatteryLevelHandler;
import com.obmelio.android.tracker.receivers.ConnectivityHandler;
import com.obmelio.android.tracker.signals.BatteryLifeGatherer;
import com.obmelio.android.tracker.signals.BatteryVoltageGatherer;
import com.obmelio.android.tracker.signals.SignalGatherers;
import com.obmelio.android.tracker.storage.ITrackerSettings;
import com.obmelio.core.ServerEndpoint;
import com.obmelio.core.Tracker;
import com.obmelio.core.logging.ILogger;
import com.obmelio.core.network.ConnectionManager;
import com.obmelio.core.network.IServerContext;
import com.obmelio.core.network.ITrackerCommandHandler;
import com.obmelio.core.network.IWatchConnectionEvents;
import com.obmelio.core.network.NetworkStatus;
import com.obmelio.core.settings.ITrackpointStorage;
import com.obmelio.core.settings.SettingsProfile;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TrackingService extends Service  {

    private final String logTag = "TrackingService";
    /**
     * True while startForeground is in effect. It decides whether broadcastServiceState refreshes
     * the notification and whether UI_SHUTDOWN may stop the service.
     */
    boolean isForegroundService = false;
    /**
     * Guard for startUploading. It is set only after every precondition passes, and cleared by
     * stopUploading and by the socket closed, reconnecting and error events.
     */
    private boolean isUploading = false;

    /**
     * The notification last built by becomeForegroundService. becomeBackgroundService reuses it to
     * post the stopping ticker text before the foreground notification is removed.
     */
    private Notification trackingNotification;
    private NotificationManager notificationManager;

    /**
     * Set by UI_ACTIVE and cleared by UI_INACTIVE. While true, attemptSetListenersMode keeps the
     * connectivity receiver registered even when nothing is uploading.
     */
    public boolean activeListenersMode = false;

    private ConnectionManager connectionManager;
    /**
     * A fixed pool of three threads, so queued tasks can overlap each other and the main thread.
     * This is why startUploading is synchronized.
     */
    private ExecutorService backgrounder;
    /**
     * Its looper receives location callbacks off the main thread. It is started in onCreate and
     * quit in onDestroy.
     */
    private HandlerThread locationThread;
    private ObmeLioLocationProvider locationProvider;
    private Tracker tracker;
    private IWatchConnectionEvents networkEventHandler;
    private TrackingInterval trackingInterval;

    /**
     * Non-null exactly while the receiver is registered. The start and stop methods use the null
     * check as their registered flag.
     */
    private BroadcastReceiver batteryLevelHandler = null;
    private BroadcastReceiver connectivityHandler = null;

    private ITrackerSettings preferencesStore;
    private SignalGatherers signalGatherers;

    private ILogger logger;
    private IServerContext serverContext;
    private ServerNotificationHub notificationHub;
    private IHeartServiceController heartServiceController;

    private BroadcastReceiver activityRecognitionReceiver;
    private ActivityRecognitionClient activityRecognitionClient;
    /**
     * Targets ActivityRecognitionService with request code 1. Teardown needs the same
     * PendingIntent to remove the updates it requested.
     */
    private PendingIntent mPendingIntent;
    private PlayServicesInformation playServicesInformation;
    private IServiceStateConfigurer serviceStateConfigurer;

    /**
     * The last picture received through CAPTURE_PICTURE. From then on it is attached to every
     * state broadcast.
     */
    private Bitmap currentlyCachedPicture;
    private ITrackpointStorage trackpointStorage;

    @Override
    public void onCreate() {
        super.onCreate();

        // Every collaborator comes from the application object, so the service refuses to start
        // without it rather than run half-initialised.
        GlobalApplication globalApplication = GlobalApplication.get();

        if(globalApplication == null){
            Log.wtf(logTag, "Application context could not be loaded.");
            throw new RuntimeException("Application context could not be loaded.");

        }

        this.logger = globalApplication.getLogger();

        this.preferencesStore = globalApplication.getPreferencesStore();
        this.connectionManager = globalApplication.getConnectionManager();
        this.serverContext = globalApplication.getServerContext();
        this.notificationHub = globalApplication.getDeeplinkNotificationHub();
        this.heartServiceController = globalApplication.getHeartController();
        this.signalGatherers = globalApplication.getSignalGatherers();
        this.playServicesInformation = globalApplication.getPlayServicesInformation();
        this.serviceStateConfigurer = globalApplication.getServiceStateConfigurer();
        this.trackpointStorage = globalApplication.getTrackpointStorage();
        this.trackingInterval = globalApplication.getTrackingInterval();

        for(ITrackerCommandHandler commandHandler : globalApplication.getDefaultCommandHandlers()){
            this.connectionManager.subscribeToCommand(commandHandler);
        }

        // Along with the default command handlers above, this pairing-state handler is subscribed
        // before any connection is started below or in configureConnectionState.
        this.connectionManager.subscribe(new SetPairingStateHandler(logger, preferencesStore));

        // The uploader factory is keyed by this device's id. The tracker shares the settings
        // manager, trackpoint storage and tracking interval with the rest of the app.
        this.tracker = new Tracker(
                new AndroidUploaderFactory(connectionManager, logger, PhoneInformation.getDeviceId(this)),
                globalApplication.getSettingsManager(),
                this.logger,
                this.trackpointStorage, this.trackingInterval);

        this.tracker.addTrackpointFilters(globalApplication.getDefaultTrackpointFilters());

        this.backgrounder = Executors.newFixedThreadPool(3);

        // Used both by becomeForegroundService and by broadcastServiceState to replace the
        // notification under Constants.NOTIFICATION_ID.
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Location updates are delivered on a dedicated background looper
        this.locationThread = new HandlerThread("BackgroundTrackingService");
        this.locationThread.start();
        Looper backgroundLooper = this.locationThread.getLooper();

        // The provider receives the tracker and the background looper, so location fixes are
        // handled on locationThread and passed to the tracker.
        this.locationProvider = new ObmeLioLocationProvider(3000, tracker, serviceStateConfigurer, backgroundLooper, (LocationManager) this.getSystemService(Context.LOCATION_SERVICE),
                globalApplication.getSettingsManager(), playServicesInformation, logger,
                new CellLocationInformation((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)),
                PhoneInformation.supportsActivityDetection(this),
                preferencesStore);

        // Restarts tracking after a process restart when the persisted tracking state was PAUSED
        // or RUNNING. The connecting states are resumed only by the CONNECTIVITY_RESUME_CHECK
        // action.
        if(getServiceState() == Constants.SERVICE_PAUSED || getServiceState() == Constants.SERVICE_RUNNING){
            startTrackingAsync();
        }

        // The event handler is subscribed before configureConnectionState can start a connection,
        // so the first socket events already find it.
        attachNetworkEventHandler();
        configureConnectionState();
        initialiseActivityRecognition();
    }

    private void initialiseActivityRecognition(){

        // Skipped in power-saving mode or on devices without activity detection. In that case no
        // receiver exists, and teardownActivityRecognition does nothing.
        if(!getPowerSavingState() && PhoneInformation.supportsActivityDetection(this)){

            this.activityRecognitionClient = new ActivityRecognitionClient(this);

            Intent intent = new Intent(getApplicationContext(), ActivityRecognitionService.class);

                // From API 31 a PendingIntent must state its mutability. FLAG_MUTABLE lets Play
                // services attach the recognition result to the intent; older versions use
                // FLAG_UPDATE_CURRENT.
                if (Build.VERSION.SDK_INT >= 31) {
                    mPendingIntent = PendingIntent.getService(this, 1, intent, PendingIntent.FLAG_MUTABLE);
                }
                else{
                    mPendingIntent = PendingIntent.getService(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

            // Asks for activity updates every 10000 ms, delivered to ActivityRecognitionService.
            // The request is asynchronous, its outcome is only logged, and the receiver below is
            // registered either way.
            Task<Void> task = this.activityRecognitionClient.requestActivityUpdates(10000L, mPendingIntent);
            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    logger.d(logTag, "Wired up event listener for Activity Recognition");
                }
            });

            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    logger.e(logTag, "Requesting activity updates failed to start");
                }
            });

            // The handler gets the location provider and the shared state objects. It is
            // subscribed to the tracking interval before registration, so it sees interval changes
            // from the first broadcast onward.
            this.activityRecognitionReceiver = new ActivityRecognitionHandler(logger, this.locationProvider, this.playServicesInformation, this.serviceStateConfigurer, this.preferencesStore);

            ((ActivityRecognitionHandler) this.activityRecognitionReceiver).subscribeToActivityUpdates(this.trackingInterval);
            registerReceiver(this.activityRecognitionReceiver, new IntentFilter("com.obmelio.android.tracker.constants.ACTIVITY_RECOGNITION_DATA"));
        }
    }

    private void teardownActivityRecognition(){

        // Both fields must be set, which happens only after initialiseActivityRecognition ran
        // fully. Because the receiver is cleared below, a second teardown in a row does nothing.
        if(this.mPendingIntent != null && this.activityRecognitionReceiver != null) {
            // The next initialiseActivityRecognition registers a new receiver.
            unregisterReceiver(this.activityRecognitionReceiver);
            this.activityRecognitionReceiver = null;

            // Removing the updates is asynchronous, like the request, and its outcome is only
            // logged.
            Task<Void> task = this.activityRecognitionClient.removeActivityUpdates(this.mPendingIntent);
            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    logger.d(logTag, "Removed Activity recognition updates successfully!");
                }
            });
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    logger.e(logTag, "Failed to remove activity updates!");
                }
            });
        }
    }

    private void startGarmin(){
        // The FMI listener is told to start through an intent to FMIService. It is started on
        // SOCKET_CONNECTED, so listening follows the server connection.
        if(PhoneInformation.supportsGarminFMI()) {
            Intent intent = new Intent(this, FMIService.class);
            intent.setAction("com.obmelio.android.tracker.action.FMI_START_LISTEN");
            startService(intent);
        }
    }

    private void stopGarmin(){
        // Called from onDestroy, stopUploading and the socket closed, reconnecting and error
        // events. The stop intent can therefore be sent more than once for the same connection.
        if(PhoneInformation.supportsGarminFMI()) {
            Intent intent = new Intent(this, FMIService.class);
            intent.setAction("com.obmelio.android.tracker.action.FMI_STOP_LISTEN");
            startService(intent);
        }
    }

    @Override
    public void onDestroy() {
        // stopTracking persists STOPPED, so a later onCreate will not resume tracking after an
        // ordinary destroy.
        teardownActivityRecognition();
        stopTracking();
        stopGarmin();
        // The handler is unsubscribed before connectionManager.stop, so socket events produced
        // while stopping no longer reach this service.
        detachNetworkEventHandler();

        try{
            // Any exception from kill is logged and swallowed, so the rest of the teardown still
            // runs.
            this.heartServiceController.kill();
        }
        catch(Exception e){
            Log.e("HeartServiceController", e.getMessage());
        }

        // Stops the provider even when stopTracking returned early because the state was already
        // STOPPED. quitSafely then lets callbacks already due finish before the looper thread
        // ends.
        if(this.locationProvider != null) {
            this.locationProvider.stop();
        }
        this.locationThread.quitSafely();

        this.connectionManager.stop();
        stopListeningForConnectionChanges();
        // The battery receiver may still be registered if an upload began, so it is removed here
        // along with the connectivity receiver above.
        stopListeningToGlobalEvents();

        logger.tidy();

        // Work already handed to the executor still runs; its threads end after it.
        this.backgrounder.shutdown();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it recreates a sticky service. Resuming the
        // persisted state in that case is left to onCreate.
        if(intent == null){
            return START_STICKY;
        }

        String action = intent.getAction();

        if(action == null || action.isEmpty()){
            return START_STICKY;
        }

        // Answers a state query without touching any state, so the UI can ask at any time.
        if(action.equals("com.obmelio.android.tracker.action.QUERY_SERVICE_STATE")){
            broadcastServiceState();
            return START_STICKY;
        }

        if(action.equals("com.obmelio.android.tracker.action.START_SERVICE")){
            startTrackingAsync();
        }
        else if(action.equals("com.obmelio.android.tracker.action.STOP_SERVICE")){
            stopInForegroundAsync();
        }
        else if(action.equals("com.obmelio.android.tracker.ui.SET_SERVICE_INTERVAL")) {
            // Ignored unless tracking is RUNNING. The Interval extra is passed on as seconds, and
            // setGpsInterval converts it to milliseconds.
            if(getServiceState() == Constants.SERVICE_RUNNING ) {
                int seconds = intent.getIntExtra("Interval", 30000);
                setGpsInterval(seconds);
            }
        }
        else if(action.equals("com.obmelio.android.tracker.action.START_UPLOAD")){
            // Turns online mode on when an endpoint exists, clears the reconnect progress shown in
            // the UI, and starts the connectivity receiver.
            onlineToggledOn();
            stopProgress();
            attemptSetListenersMode(true);
        }
        else if(action.equals("com.obmelio.android.tracker.action.STOP_UPLOAD")){
            onlineToggledOff();
            stopProgress();
            // Asking to stop the listeners removes the connectivity receiver only if the tracker
            // is not uploading and the UI is not active.
            attemptSetListenersMode(false);
        }
        else if(action.equals("com.obmelio.android.tracker.action.RECHECK_UPLOAD")){
            configureConnectionState();
        }
        else if(action.equals("com.obmelio.android.tracker.action.CONFIGURE_ENDPOINT")){
            configureEndpoint(intent);
        }
        else if(action.equals("com.obmelio.android.tracker.action.UNREGISTER_TRACKER")){
            unregisterServer();
        }
        else if(action.equals("com.obmelio.android.tracker.action.DEVICE_ONLINE") || action.equals("com.obmelio.android.tracker.action.DEVICE_OFFLINE")){
            // Both connectivity actions share one path, because configureConnectionState reads the
            // live network state itself.
            configureConnectionState();
        }
        else if(action.equals("com.obmelio.android.tracker.action.GPS_ONLINE")){
            // Tracking resumes only from PAUSED, and gpsDisconnected pauses only from RUNNING. GPS
            // changes never start tracking the user had stopped.
            gpsConnected();
        }
        else if(action.equals("com.obmelio.android.tracker.action.GPS_OFFLINE")){
            gpsDisconnected();
        }
        else if(action.equals("com.obmelio.android.tracker.constants.ACTIVITY_LISTENER_START")) {
            // Tearing down first means the re-init never registers a second receiver. The reload
            // in between lets the new handler subscribe to the refreshed interval.
            teardownActivityRecognition();
            this.trackingInterval.reload();
            initialiseActivityRecognition();
        }
        else if(action.equals("com.obmelio.android.tracker.constants.ACTIVITY_LISTENER_STOP")){
            teardownActivityRecognition();
            this.trackingInterval.reload();

            if(preferencesStore.getServiceState() != Constants.SERVICE_STOPPED) {
                // With activity recognition gone, the location provider is started directly unless
                // tracking is STOPPED.
                this.locationProvider.start();
            }
        }
        else if(action.equals("com.obmelio.android.tracker.action.CHARGING_START")){
            // The charging change is recorded and sent only in online mode. When a socket
            // connects, manuallyUpdateChargingState reads the battery again anyway.
            if(getOnlineMode()) {
                preferencesStore.setChargingState(true);
                pushChargingState();
            }
        }
        else if(action.equals("com.obmelio.android.tracker.action.CHARGING_STOP")){
            if(getOnlineMode()) {
                preferencesStore.setChargingState(false);
                pushChargingState();
            }
        }
        else if(action.equals("com.obmelio.android.tracker.action.UI_ACTIVE")){
            this.activeListenersMode = true;
            // While the UI is visible, server notifications are suppressed and the connectivity
            // receiver stays up. The state broadcast brings the newly shown UI up to date.
            notificationHub.suppress();
            attemptSetListenersMode(true);
            broadcastServiceState();
        }
        else if(action.equals("com.obmelio.android.tracker.action.UI_INACTIVE")){
            this.activeListenersMode = false;
            notificationHub.unsuppress();
            attemptSetListenersMode(false);
        }
        else if(action.equals("com.obmelio.android.tracker.action.UI_SHUTDOWN")){
            // Only a background service stops itself. A foreground one keeps running for the
            // tracking or upload that made it foreground.
            if(!this.isForegroundService) {
                stopSelf();
            }
        }
        else if(action.equals("com.obmelio.android.tracker.constants.CONNECTIVITY_RESUME_CHECK")){

            logger.v(logTag, "BOOTCHECK EVENT: Running connectivity resume if necessary");

            // BootCheck starts this service with startForegroundService, after which Android 8
            // and later require startForeground. The elevation check below drops it again when
            // nothing is resumed.
            if (!this.isForegroundService) {
                becomeForegroundService();
            }
            logger.v(logTag, "BOOTCHECK EVENT: GPS state " + getServiceState());

            // RUNNING is not listed for tracking here. onCreate already restarts tracking in the
            // RUNNING and PAUSED states when the service is created.
            if(getServiceState() == Constants.SERVICE_PAUSED || getServiceState() == Constants.SERVICE_CONNECTING || getServiceState() == Constants.SERVICE_RECONNECTING) {
                logger.v(logTag, "BOOTCHECK EVENT: Starting tracking again.");
                startTrackingAsync();
            }

            logger.v(logTag, "BOOTCHECK EVENT: Upload state " + getConnectionState());
            // This calls startUploading directly instead of configureConnectionState, so neither
            // online mode nor current connectivity is checked before reconnecting.
            if (getConnectionState() == Constants.SERVICE_PAUSED || getConnectionState() == Constants.SERVICE_CONNECTING || getConnectionState() == Constants.SERVICE_RECONNECTING || getConnectionState() == Constants.SERVICE_RUNNING) {
                logger.v(logTag, "BOOTCHECK EVENT: Starting uploading again.");
                startUploading();
            }

            // Runs after both resumes have been requested. If both persisted states are STOPPED,
            // the foreground entered above is dropped again.
            controlServiceElevation();
        }
        else if(action.equals("com.obmelio.android.tracker.constants.CAPTURE_PICTURE")){
            Bundle extras = intent.getExtras();
            // The task keeps its own picture, so a newer one arriving meanwhile is sent by its own.
            final Bitmap picture = (Bitmap) extras.get("picture");
            // Caching the picture makes later state broadcasts carry it to the UI, even after the
            // upload task below has finished.
            this.currentlyCachedPicture = picture;

            // Compress and upload off the calling thread
            this.backgrounder.execute(new Runnable() {
                @Override
                public void run() {
                    // Convert the picture to a PNG byte array and upload it
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument of 100 has no effect on the encoded
                    // bytes.
                    picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    tracker.uploadPicture(byteArray);
                }
            });

        }
        else if(action.equals("com.obmelio.android.tracker.action.SEND_SOS")){
            sendSos();
        }

        // Every action path returns START_STICKY, so the system recreates the service after
        // killing it, with a null intent.
        return START_STICKY;
    }

    private void setServiceState(int serviceState){
        // Writes to the preferences store rather than a field, so the state outlives the process
        // and onCreate can read it back.
        preferencesStore.setServiceState(serviceState);
    }

    private int getServiceState(){
        return preferencesStore.getServiceState();
    }

    private void setConnectionState(int connectionState){
        preferencesStore.setConnectionState(connectionState);
    }

    private int getConnectionState() {
        return preferencesStore.getConnectionState();
    }

    private void setOnlineMode(boolean isEnabled){preferencesStore.setOnlineMode(isEnabled);}

    private boolean getOnlineMode(){return preferencesStore.getOnlineMode();}

    private boolean getPowerSavingState(){return preferencesStore.getPowerSavingState();}

    private boolean isDeviceOnline(){
        // Counts the device as online only when an active network exists and is connected. A null
        // active network means offline.
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null) && (networkInfo.isConnected());
    }

    private void becomeForegroundService(){
        logger.i(logTag, "Becoming foreground service");
        // The flag is set before the notification is built. The notification then reflects the
        // persisted states read at this moment.
        this.isForegroundService = true;
        this.trackingNotification = getPrebuiltTrackingNotification(this, getServiceState(), getConnectionState()).build();
        startForeground(Constants.NOTIFICATION_ID, this.trackingNotification);

        // Display a notification in the top tray
        this.trackingNotification.tickerText = getString(R.string.tracking_starting);
        notificationManager.notify(Constants.NOTIFICATION_ID, this.trackingNotification);
    }

    private void becomeBackgroundService(){
        logger.i(logTag, "Becoming background service");
        this.isForegroundService = false;

        // Only a notification built earlier gets the stopping ticker. stopForeground(true) then
        // removes the notification entirely.
        if(this.trackingNotification != null) {
            this.trackingNotification.tickerText = getString(R.string.tracking_stopping);
            notificationManager.notify(Constants.NOTIFICATION_ID, this.trackingNotification);
        }

        stopForeground(true);
    }

    /**
     * If the service is not doing anything, make it not foreground.
     * If it's doing something, we should keep it alive, so bring it to the foreground
     */
    private void controlServiceElevation(){
        if(this.isForegroundService) {
            // Example: foreground with tracking STOPPED and connection CONNECTING stays
            // foreground, but with both STOPPED it drops to background.
            if(getServiceState() == Constants.SERVICE_STOPPED && getConnectionState() == Constants.SERVICE_STOPPED) {
                becomeBackgroundService();
            }
        }
        else {
            // Example: background with tracking PAUSED and connection STOPPED becomes foreground,
            // because only both STOPPED counts as idle.
            if(getServiceState() != Constants.SERVICE_STOPPED || getConnectionState() != Constants.SERVICE_STOPPED) {
                becomeForegroundService();
            }
        }
    }

    private void startTrackingAsync(){
        // Created on the calling thread's looper. Every caller reaches this from onCreate or
        // onStartCommand on the main thread, so the toast is posted there.
        final Handler mainThreadHandler = new Handler(); // Needed to display a UI element in a background thread

        this.backgrounder.execute(new Runnable() {
            @Override
            public void run() {

                // When GPS is off, the user is sent to the location settings and the persisted
                // state is left as it was. A PAUSED state stays resumable.
                if (!isGpsPresent()) {
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TrackingService.this, "The GPS receiver is turned off, you will need to turn it on to enable tracking", Toast.LENGTH_LONG).show();
                        }
                    });
                    // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(myIntent);

                    broadcastServiceState();
                } else {
                    // CONNECTING is written before the provider starts. Nothing in this class
                    // writes RUNNING to the tracking state.
                    setServiceState(Constants.SERVICE_CONNECTING);
                    startGpsTracking();
                    controlServiceElevation();
                    broadcastServiceState();
                }
            }
        });
    }

    private NotificationCompat.Builder getPrebuiltTrackingNotification(TrackingService service, int serviceState, int connectionState){

        int flag;
        // The same API 31 mutability rule as in initialiseActivityRecognition applies to every
        // PendingIntent built below.
        if (Build.VERSION.SDK_INT >= 31) {
            flag = PendingIntent.FLAG_MUTABLE;
        }
        else{
            flag = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        
        Intent detailsIntent = new Intent(service, MainScreen.class);
        detailsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingDetailsIntent = PendingIntent.getActivity(service, Constants.NOTIFICATION_ID, detailsIntent, flag);

        Intent serviceIntent = new Intent(service, TrackingService.class);
        serviceIntent.setAction("com.obmelio.android.tracker.action.START_SERVICE");
        // Each service action gets its own request code constant and its own action, so the four
        // PendingIntents never replace one another.
        PendingIntent serviceStartIntent = PendingIntent.getService(service, Constants.START_TRACKING_ID, serviceIntent, flag);

        Intent stopIntent = new Intent(service, TrackingService.class);
        stopIntent.setAction("com.obmelio.android.tracker.action.STOP_SERVICE");
        PendingIntent serviceStopIntent = PendingIntent.getService(service, Constants.STOP_TRACKING_ID, stopIntent, flag);

        Intent connectIntent = new Intent(service, TrackingService.class);
        connectIntent.setAction("com.obmelio.android.tracker.action.START_UPLOAD");
        PendingIntent serviceConnectIntent = PendingIntent.getService(service, Constants.START_UPLOADING_ID, connectIntent, flag);

        Intent disconnectIntent = new Intent(service, TrackingService.class);
        disconnectIntent.setAction("com.obmelio.android.tracker.action.STOP_UPLOAD");
        PendingIntent serviceDisconnectIntent = PendingIntent.getService(service, Constants.STOP_UPLOADING_ID, disconnectIntent, flag);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(service, Constants.NOTIFICATION_DEFAULT_CHANNEL_ID)
                .setAutoCancel(false)
                .setContentTitle(getString(R.string.app_label))
                .setContentText(getString(R.string.monitors_device_position))
                .setContentIntent(pendingDetailsIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setVibrate(new long[] {0L})
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // RUNNING and CONNECTING offer a stop button. Every other state, including PAUSED and
        // RECONNECTING, falls to the start branch below.
        if(serviceState == Constants.SERVICE_RUNNING){
            notificationBuilder.addAction(R.drawable.ic_sat_icon, getString(R.string.stop_tracking), serviceStopIntent);
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                    R.mipmap.ic_launcher));
            notificationBuilder.setStyle(
                    new NotificationCompat.BigTextStyle()
                            .bigText(getString(R.string.monitors_device_position))
                            .setSummaryText(getString(R.string.device_located)));
        }
        else if(serviceState == Constants.SERVICE_CONNECTING){
            notificationBuilder.addAction(R.drawable.ic_sat_icon, getString(R.string.stop_tracking), serviceStopIntent);
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                    R.mipmap.ic_launcher));
            notificationBuilder.setStyle(
                    new NotificationCompat.BigTextStyle()
                            .bigText(getString(R.string.monitors_device_position))
                            .setSummaryText(getString(R.string.device_locating)));
        }
        else{
            notificationBuilder.addAction(R.drawable.ic_notification_silhouette, getString(R.string.start_tracking), serviceStartIntent);
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                    R.mipmap.ic_launcher));
            notificationBuilder.setStyle(
                    new NotificationCompat.BigTextStyle()
                            .bigText(getString(R.string.monitors_device_position))
                            .setSummaryText(getString(R.string.device_not_locating)));
        }

        if (connectionState == Constants.SERVICE_RUNNING) {
            notificationBuilder.addAction(R.drawable.ic_server_icon, getString(R.string.disconnect), serviceDisconnectIntent);
        } else if(connectionState == Constants.SERVICE_CONNECTING) {
            // While connecting or reconnecting, the button is labelled as connecting but fires the
            // disconnect intent, so tapping it cancels the attempt.
            notificationBuilder.addAction(R.drawable.ic_server_icon, getString(R.string.connecting), serviceDisconnectIntent);
        }
        else if(connectionState == Constants.SERVICE_RECONNECTING) {
            notificationBuilder.addAction(R.drawable.ic_server_icon, getString(R.string.connecting), serviceDisconnectIntent);
        }
        else{
            notificationBuilder.addAction(R.drawable.ic_server_icon, getString(R.string.connect), serviceConnectIntent);
        }

        // Match the small notification icon to the tracking state
        notificationBuilder.setSmallIcon(findMainIcon(serviceState, connectionState));

        return notificationBuilder;
    }

    /**
     * Tries to find the correct icon based on upload/tracking state
     */
    private int findMainIcon(int serviceState, int connectionState){
        // The icon suffix reads tracking then connection: 0 is stopped, 1 is connecting or
        // reconnecting, 2 is running. For example, tracking RUNNING with connection RECONNECTING
        // gives 2_1.
        if(serviceState == Constants.SERVICE_STOPPED){
            if(connectionState == Constants.SERVICE_STOPPED) {
                return R.drawable.ic_notification_silhouette;
            }
            else if(connectionState == Constants.SERVICE_CONNECTING || connectionState == Constants.SERVICE_RECONNECTING){
                return R.drawable.ic_notification_0_1;
            }
            else if(connectionState == Constants.SERVICE_RUNNING){
                return R.drawable.ic_notification_0_2;
            }
        }
        else if(serviceState == Constants.SERVICE_CONNECTING || serviceState == Constants.SERVICE_RECONNECTING){
            if(connectionState == Constants.SERVICE_STOPPED) {
                return R.drawable.ic_notification_1_0;
            }
            else if(connectionState == Constants.SERVICE_CONNECTING || connectionState == Constants.SERVICE_RECONNECTING){
                return R.drawable.ic_notification_1_1;
            }
            else if(connectionState == Constants.SERVICE_RUNNING){
                return R.drawable.ic_notification_1_2;
            }
        }
        else if(serviceState == Constants.SERVICE_RUNNING){
            if(connectionState == Constants.SERVICE_STOPPED) {
                return R.drawable.ic_notification_2_0;
            }
            else if(connectionState == Constants.SERVICE_CONNECTING || connectionState == Constants.SERVICE_RECONNECTING){
                return R.drawable.ic_notification_2_1;
            }
            else if(connectionState == Constants.SERVICE_RUNNING){
                return R.drawable.ic_notification_2_2;
            }
        }

        // Reached by any tracking state outside these branches, such as PAUSED, whatever the
        // connection state.
        return R.drawable.ic_notification_silhouette;
    }

    private void manuallyUpdateChargingState(){
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED returns the last
        // battery intent without registering anything.
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if(batteryIntent != null) {
            int batteryStatus = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // Both charging and full count as charging. A missing status reads as -1 and gives
            // false.
            this.preferencesStore.setChargingState(batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING ||
                    batteryStatus == BatteryManager.BATTERY_STATUS_FULL);
        }
        else {
            this.preferencesStore.setChargingState(false);
        }
    }

    private void pushChargingState(){
        // Sent as the Charging signal with the value 1 or 0.
        this.tracker.uploadSignal("Charging", this.preferencesStore.getChargingState() ? "1" : "0");
    }

    private void sendSos(){

        // Without an endpoint the UI is told so, and nothing is sent or started.
        if(!this.serverContext.hasServerEndpoint()) {
            sendBroadcast(new Intent("com.obmelio.android.tracker.ui.ENDPOINT_NOT_SUPPLIED"));
        }
        else {
            // The SOS signal carries the last trackpoint. Uploading then starts, which does
            // nothing if already running, and tracking starts only if the provider is idle.
            tracker.uploadSignalWithLastTrackPoint("SosButton", "1");

            startUploading();
            if (!locationProvider.isRunning()) {
                startTrackingAsync();
            }

            Toast.makeText(this, "Sending SOS", Toast.LENGTH_SHORT).show();
        }
    }

    private void attachNetworkEventHandler(){

        // The handler is built and subscribed once. Later calls see it non-null and skip.
        if(this.networkEventHandler == null) {
            this.networkEventHandler = new IWatchConnectionEvents() {
                @Override
                public void event(String eventName, Map<String, String> values) {

                    // On connect: FMI starts, reconnect progress clears, connection becomes
                    // RUNNING, the heartbeat and tracker upload start, and the current charging
                    // state is read and pushed before the UI is told.
                    if (eventName.equals(NetworkStatus.SOCKET_CONNECTED)) {
                        startGarmin();
                        stopProgress();
                        logger.v(logTag, "*** Socket connected ***");
                        setConnectionState(Constants.SERVICE_RUNNING);
                        heartServiceController.start();
                        tracker.startUploading();
                        manuallyUpdateChargingState();
                        pushChargingState();
                        broadcastServiceState();
                    } else if (eventName.equals(NetworkStatus.SOCKET_CLOSED)) {
                        // A plain close changes neither the connection state nor the UI. Only the
                        // FMI listener, the upload flag and the heartbeat are reset.
                        logger.v(logTag, "*** Socket disconnected ***");
                        stopGarmin();
                        isUploading = false;
                        heartServiceController.stop();
                    } else if(eventName.equals(NetworkStatus.COMMAND_SENT)){
                        // Each sent command restarts the heart service controller.
                        heartServiceController.restart();
                    } else if (eventName.equals(NetworkStatus.SOCKET_RECONNECTING)) {
                        // Reconnecting marks the connection RECONNECTING and pauses tracker
                        // upload. SOCKET_CONNECTED later restores RUNNING and restarts upload.
                        setConnectionState(Constants.SERVICE_RECONNECTING);
                        broadcastServiceState();
                        tracker.stopUploading();
                        isUploading = false;
                        stopGarmin();
                        heartServiceController.stop();
                    } else if (eventName.equals(NetworkStatus.CONNECTION_ERROR)) {
                        // A failed connect sets the connection to STOPPED but leaves online mode
                        // on, so a later configureConnectionState call can try again.
                        logger.v(logTag, "*** Socket could not connect ***");
                        stopGarmin();
                        sendBroadcast(new Intent("com.obmelio.android.tracker.ui.UPLOAD_FAILED_TO_START"));
                        tracker.stopUploading();
                        setConnectionState(Constants.SERVICE_STOPPED);
                        broadcastServiceState();
                        isUploading = false;
                        heartServiceController.stop();
                    } else if (eventName.equals(NetworkStatus.RECONNECT_INTERVAL)) {
                        // Both values arrive as strings. Integer.parseInt throws on a missing or
                        // non-numeric value, and the exception escapes this handler.
                        String totalTime = values.get("TotalTime");
                        String currentTime = values.get("CurrentTime");

                        updateProgress(Integer.parseInt(currentTime), Integer.parseInt(totalTime));
                    }
                }
            };

            this.connectionManager.subscribe(this.networkEventHandler);
        }
    }

    private void detachNetworkEventHandler(){
        // The handler field is not cleared here, so attaching again after a detach would not
        // subscribe it again.
        if(this.networkEventHandler != null)
            this.connectionManager.unsubscribe(this.networkEventHandler);
    }

    private void gpsConnected(){
        if(getServiceState() == Constants.SERVICE_PAUSED) {
            startTrackingAsync();
        }
    }

    private void gpsDisconnected(){
        if(getServiceState() == Constants.SERVICE_RUNNING) {
            pauseInForegroundAsync();
        }
    }

    private void onlineToggledOn(){

        // Without an endpoint, online mode stays as it was and only the UI is told.
        if(!this.serverContext.hasServerEndpoint()){
            sendBroadcast(new Intent("com.obmelio.android.tracker.ui.ENDPOINT_NOT_SUPPLIED"));
        }
        else {
            setOnlineMode(true);
            configureConnectionState();
        }

    }

    private void onlineToggledOff(){
        // The connection state is set to STOPPED at once. The actual stop of uploading happens
        // later on the executor in configureConnectionState, and only when an endpoint exists.
        setOnlineMode(false);
        setConnectionState(Constants.SERVICE_STOPPED);
        controlServiceElevation();
        configureConnectionState();
    }

    private void stopTracking(){

        // If we're already stopped, nothing to do
        if(getServiceState() == Constants.SERVICE_STOPPED){
            return;
        }

        stopGpsTracking();
        setServiceState(Constants.SERVICE_STOPPED);
        controlServiceElevation();
        broadcastServiceState();
    }

    private void stopInForegroundAsync(){
        // Runs on the executor, so the STOP_SERVICE action returns before the provider has
        // stopped.
        this.backgrounder.execute(new Runnable() {
            @Override
            public void run() {
                stopTracking();
            }
        });
    }

    private void pauseInForeground(){

        // No-op from STOPPED or PAUSED. Otherwise it keeps PAUSED rather than STOPPED, so
        // gpsConnected or the resume check can restart tracking. Foreground status is left
        // unchanged.
        if(getServiceState() == Constants.SERVICE_STOPPED || getServiceState() == Constants.SERVICE_PAUSED)
            return;

        stopGpsTracking();
        setServiceState(Constants.SERVICE_PAUSED);
        broadcastServiceState();
    }

    private void pauseInForegroundAsync(){

        this.backgrounder.execute(new Runnable() {
            @Override
            public void run() {
                pauseInForeground();
            }
        });
    }

    private void broadcastServiceState(){

        Intent intent = new Intent("com.obmelio.android.tracker.action.SERVICE_STATE");

        // Without an endpoint the hostname is null and the port is 0. The profile id falls back to
        // 1 when no profile is set.
        String hostname = this.serverContext.hasServerEndpoint() ? serverContext.getServerEndpoint().getHostname() : null;
        int port = this.serverContext.hasServerEndpoint() ? serverContext.getServerEndpoint().getPort() : 0;
        int currentActivity = this.playServicesInformation.getCurrentActivity();
        SettingsProfile settingsProfile = GlobalApplication.get().getSettingsManager().getProfile();
        int profile = settingsProfile != null ? settingsProfile.getId() : 1;
        intent.putExtra("state", new ServiceState(getServiceState(), getConnectionState(), hostname, port, profile, currentActivity));

        if(this.currentlyCachedPicture != null){
            intent.putExtra("picture", this.currentlyCachedPicture);
        }

        sendBroadcast(intent);

        // The notification is refreshed only in the foreground. Posting under NOTIFICATION_ID
        // replaces the foreground notification in place.
        if(this.isForegroundService){
            NotificationCompat.Builder builder = getPrebuiltTrackingNotification(this, getServiceState(), getConnectionState());
            this.notificationManager.notify(Constants.NOTIFICATION_ID, builder.build());
        }
    }

    private void registerIfNeeded(){
        // Registration is queued only when the device is not yet paired and a member id is stored.
        // Otherwise it returns without queuing.
        if(preferencesStore.getPairState()) {
            return;
        }

        String deviceId = PhoneInformation.getDeviceId(this);
        String memberId = this.preferencesStore.getPhoneNumber();

        if(memberId == null || memberId.isEmpty()){
            return;
        }

        this.connectionManager.queueConnectionSetup(new AndroidConnectionSetup(memberId, deviceId, this.logger));
    }

    private void registerOnlyImeiIfNeeded(){
        if(preferencesStore.getPairState()) {
            return;
        }

        String deviceId = PhoneInformation.getDeviceId(this);
        // Pairs with the device id alone, using an empty member id.
        this.connectionManager.queueConnectionSetup(new AndroidConnectionSetup("", deviceId, this.logger));
    }

    /**
     * Returns true if everything is completed
     * Returns false if waiting on something before it can continue
     */
    private boolean finishSetupIfNeeded(){

        // With no phone number stored, the user is sent to PhoneNumberScreen and the caller gets
        // false so the upload start is abandoned.
        if(this.preferencesStore.getPhoneNumber().isEmpty()){

            // Setup required before the server can connect
            Intent preferencesIntent = new Intent(this, PhoneNumberScreen.class);
            preferencesIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(preferencesIntent);
            return false;
        }
        else {
            return true;
        }
    }

    private synchronized void startUploading(){

        // This guard prevents a second start while one is in progress. The method is synchronized,
        // so starts from the service's threads run one at a time.
        if(this.isUploading) return;
        // The battery receivers are registered before the endpoint and setup checks. An early
        // return below leaves them registered until stopUploading or onDestroy.
        startListeningToGlobalEvents();

        if(serverContext.getServerEndpoint() == null)
        {
            sendBroadcast(new Intent("com.obmelio.android.tracker.ui.ENDPOINT_NOT_SUPPLIED"));
            return;
        }

        // Runs before the phone-number check. When no key is stored it returns without queuing,
        // and the branch below handles that case.
        registerIfNeeded();

        // One last test to make sure everything is good before starting
        if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            if (!finishSetupIfNeeded()) {
                sendBroadcast(new Intent("com.obmelio.android.tracker.ui.UPLOAD_INTERRUPTED"));
                return;
            }
        }
        else if(this.preferencesStore.getPhoneNumber().isEmpty()) {
            // Without telephony no key is asked for, so the device pairs with its id alone.
            registerOnlyImeiIfNeeded();
        }

        // Set only now, so a start that returned early above can be tried again.
        this.isUploading = true;

        // The connection starts asynchronously and the state reads CONNECTING. SOCKET_CONNECTED or
        // CONNECTION_ERROR later moves it on.
        this.connectionManager.start(serverContext.getServerEndpoint());
        setConnectionState(Constants.SERVICE_CONNECTING);
        controlServiceElevation();
        broadcastServiceState();
    }

    private void stopUploading(){
        // Connection state is left untouched here. Each caller sets it afterwards.
        stopGarmin();
        stopListeningToGlobalEvents();
        this.isUploading = false;
        tracker.stopUploading();
        this.connectionManager.stop();
    }

    private void configureConnectionState(){
        // Without an endpoint nothing runs, not even a state broadcast.
        if(!serverContext.hasServerEndpoint()) return;

        this.backgrounder.execute(new Runnable() {
            @Override
            public void run() {
                // Decision table: online mode with a connected network starts uploading; online
                // mode while offline stops it and marks it RECONNECTING so the boot check resumes
                // it; online mode off stops it and marks it STOPPED.
                if (getOnlineMode()) {
                    if (isDeviceOnline()) {
                        logger.v(logTag, "Tried to auto-resume upload");
                        startUploading();
                    } else {
                        logger.v(logTag, "Tried to auto-resume upload but device was offline");
                        stopUploading();
                        stopProgress();
                        setConnectionState(Constants.SERVICE_RECONNECTING);
                    }
                } else {
                    logger.v(logTag, "Stopping uploading as user toggled off");
                    stopUploading();
                    setConnectionState(Constants.SERVICE_STOPPED);
                }

                controlServiceElevation();
                broadcastServiceState();
            }
        });
    }

    private void updateProgress(int currentTime, int totalTime){
        // The UI receives the reconnect countdown as current and total values. stopProgress sends
        // 0 and 0 to clear it.
        Intent progressIntent = new Intent();
        progressIntent.setAction("com.obmelio.android.tracker.action.PROGRESS_UPDATE");
        progressIntent.putExtra("CURRENT_TIME", currentTime);
        progressIntent.putExtra("TOTAL_TIME", totalTime);
        sendBroadcast(progressIntent);
    }

    private void stopProgress(){
        updateProgress(0,0);
    }

    private void setGpsInterval(int seconds){
        // Seconds become milliseconds, for example 60 becomes 60000. Values above 2147483 seconds
        // overflow int.
        this.locationProvider.getLocationMonitorConfigurer().setListenerInterval(seconds * 1000);
    }

    private void startGpsTracking(){
         this.locationProvider.start();
    }

    private void stopGpsTracking(){

        // The provider is stopped only while running, so stop requests on an idle provider are
        // skipped.
        if(this.locationProvider.isRunning()) {
            logger.v(logTag, "Stopped Location updates");
            this.locationProvider.stop();
        }
    }

    public void attemptSetListenersMode(boolean state) {
        // A true argument registers the receiver, which does nothing if already registered. The
        // check below then keeps it only while the tracker is uploading or the UI is active, and
        // can undo the start in the same call.
        if (state) {
            startListeningForConnectionChanges();
        }

        if (!tracker.getUploading() && !this.activeListenersMode) {
            stopListeningForConnectionChanges();
        }
    }

    private void startListeningToGlobalEvents(){

        // Both battery gatherers are created and registered only while no battery receiver exists.
        if(batteryLevelHandler != null) return;

        BatteryLifeGatherer batteryLifeGatherer = new BatteryLifeGatherer(logger, tracker);
        this.signalGatherers.register(batteryLifeGatherer);
        BatteryVoltageGatherer batteryVoltageGatherer = new BatteryVoltageGatherer(logger, tracker);
        this.signalGatherers.register(batteryVoltageGatherer);

        // One battery receiver feeds both gatherers, and each gatherer reports through the
        // tracker.
        batteryLevelHandler = new BatteryLevelHandler(
                batteryLifeGatherer,
                batteryVoltageGatherer
        );
        IntentFilter batteryFilter = new IntentFilter();
        batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        batteryFilter.addCategory(Intent.CATEGORY_DEFAULT);

        registerReceiver(batteryLevelHandler, batteryFilter);
    }

    private void startListeningForConnectionChanges() {

        if(connectivityHandler != null) return;

        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // The current network state is broadcast once at start, so listeners get a value before
        // the first connectivity change.
        OnlineState.broadcast(this, networkInfo);

        connectivityHandler = new ConnectivityHandler();
        IntentFilter connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityFilter.addCategory(Intent.CATEGORY_DEFAULT);

        registerReceiver(connectivityHandler, connectivityFilter);

        logger.v(logTag, "Connectivity listeners started.");
    }

    private void stopListeningToGlobalEvents(){
        if(batteryLevelHandler != null) {
            try {
                unregisterReceiver(batteryLevelHandler);
            } catch (IllegalArgumentException e) {
                logger.v(logTag, "No need to unregister BatteryLevelHandler as was not registered.");
            }
            batteryLevelHandler = null;
        }
    }

    private void stopListeningForConnectionChanges() {

        if(connectivityHandler != null) {
            // The null check guards the unregister call, so calling this twice is harmless.
            unregisterReceiver(connectivityHandler);
            connectivityHandler = null;
            logger.v(logTag, "Connectivity listeners stopped.");
        }
    }

    /**
     * Registers the configured server
     */
    private void configureEndpoint(Intent intent){
        String serverAddress = intent.getStringExtra("IP_ADDRESS");
        int serverPort = intent.getIntExtra("PORT_NUMBER", 0);

        // The registration key is stored first, and either way, so an upload that registering the
        // server restarts pairs with this key.
        String registrationKey = intent.getStringExtra("REGISTRATION_KEY");

        if(registrationKey != null && !registrationKey.isEmpty()){
            this.preferencesStore.setPhoneNumber(registrationKey);
        }

        // An empty address or port 0 is rejected.
        if(!TextUtils.isEmpty(serverAddress) && serverPort != 0){
            // The endpoint's address and port are copied into a new ServerEndpoint before they are
            // stored.
            this.registerServer(new ServerEndpoint(serverAddress, serverPort));
        }
        else{
            // The UI is told the configuration is incomplete. The registration key stored above is
            // kept.
            sendBroadcast(new Intent("com.obmelio.android.tracker.ui.ENDPOINT_CONFIG_MISSING_PARAMETERS"));
        }
    }

    /**
     * Stores the given server endpoint and reconfigures the connection
     */
    private void registerServer(ServerEndpoint serverEndpoint){

        // A running upload is stopped, and online mode is forced on, so configureConnectionState
        // reconnects to the new endpoint.
        if (this.tracker.getUploading()) {
            stopUploading();
            setOnlineMode(true);
        }

        this.serverContext.setServerEndpoint(new ServerEndpoint(serverEndpoint.getHostname(), serverEndpoint.getPort()));
        configureConnectionState();
    }

    private void unregisterServer(){
        // Uploading stops and the endpoint and pairing flag are wiped before the state broadcast,
        // so the UI sees no host and an unpaired device.
        stopUploading();
        attemptSetListenersMode(false);
        this.serverContext.wipeServerEndpoint();
        this.preferencesStore.setPairState(false);
        broadcastServiceState();
        sendBroadcast(new Intent("com.obmelio.android.tracker.action.TRACKER_UNREGISTERED"));
    }

    boolean isNetworkPresent() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileNetwork = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // True if either Wi-Fi or mobile reports available, which does not mean connected.
        return (wifi.isAvailable() || mobileNetwork.isAvailable());
    }

    boolean isGpsPresent(){
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider counts. Network location being enabled does not.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns null, so the service works only through started intents.
        return null;
    }
}
