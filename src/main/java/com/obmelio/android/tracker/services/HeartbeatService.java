/*
 * Keeps a periodic ping going through the application's connection manager, driven by the action
 * string of each start intent. onStartCommand maps Beat, Halt, Restart, Kill and Pulse onto
 * starting, cancelling or replacing the one scheduled task held in newHeart, or onto a single
 * immediate ping. Each ping is built as a $FRCMD sentence carrying the device id and handed to the
 * shared command sender; failures are logged, not thrown. The sender and logger are fetched from
 * the application object in onCreate, so pings rely on onCreate having run first.
 */
package com.obmelio.android.tracker.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.obmelio.android.tracker.Constants;
import com.obmelio.android.tracker.GlobalApplication;
import com.obmelio.android.tracker.information.PhoneInformation;
import com.obmelio.core.logging.ILogger;
import com.obmelio.core.network.ISendCommands;
import com.obmelio.core.network.OutgoingCommand;
import com.obmelio.core.nmea.SentenceBuilder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class HeartbeatService extends Service {
	
	/**
	 * Single worker thread, so scheduled pings never overlap one another.
	 */
	private ScheduledExecutorService heartScheduler;
	
	private ISendCommands commandSender;
	private ILogger logger;
	
	public HeartbeatService()
	{
		heartScheduler = Executors.newSingleThreadScheduledExecutor();
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		GlobalApplication app = GlobalApplication.get();
		commandSender = app.getConnectionManager();
		logger = app.getLogger();
	}

	/**
	 * Invoque pour commander le service
	 */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	// A missing intent or action, as on a sticky restart that delivers no intent, does nothing
    	// and asks not to be restarted.
    	if(intent == null || intent.getAction() == null || intent.getAction().isEmpty())
    		return Service.START_NOT_STICKY;

    	if(intent.getAction().equals("Beat")) {
    		startNewHeart();
    		return Service.START_STICKY;
    	}
    	else if(intent.getAction().equals("Halt")) {
    		// Halt with no running heartbeat falls through to START_STICKY.
    		if(stopCurrentHeart())
    			return Service.START_NOT_STICKY;
    	}
    	else if(intent.getAction().equals("Pulse")) {
    		sendPing();
    		return Service.START_NOT_STICKY;
    	}
    	else if(intent.getAction().equals("Restart")) {
    		// Restart only acts when a heartbeat was running; otherwise nothing is started.
    		if(!restartCurrentHeart())
    			return Service.START_NOT_STICKY;
    	}
    	else if(intent.getAction().equals("Kill")) {
    		stopCurrentHeart();
    		stopSelf();
    	}
    	
    	return Service.START_STICKY;
    }
	
    /**
     * Handle to the running task; null means no heartbeat, which keeps at most one scheduled at a
     * time.
     */
    ScheduledFuture<?> newHeart;
    /**
     *  Tentative de partir un heartbeat.
     */
    private boolean startNewHeart() {
    	
    	if(newHeart != null)
    		return false;
    	
    	// The first ping comes one interval after scheduling, then one every interval, counted in
    	// seconds.
    	newHeart = heartScheduler.scheduleAtFixedRate(new Runnable() {
			public void run() {
				sendPing();
			}
		}, Constants.DEFAULT_HEARTBEAT_INTERVAL, Constants.DEFAULT_HEARTBEAT_INTERVAL, TimeUnit.SECONDS);

    	return true;
    }

    /**
     *  Tentative de stopper le heartbeat.
     */
    private boolean stopCurrentHeart() {
    	
    	if(newHeart != null) {
    		newHeart.cancel(true);
    		newHeart = null;
    		return true;
    	}
    	
    	return false;
    }
    
    private boolean restartCurrentHeart() {
    	if(stopCurrentHeart()) return startNewHeart();
    	return false;
    }
    
	@Override
	public IBinder onBind(Intent intent) { return null; }

	@Override
	public void onDestroy() {
		// Each instance has its own scheduler; its thread ends with the service.
		heartScheduler.shutdownNow();
		super.onDestroy();
	}
    
    /**
     * Envoyer la commande FRCMD _PING au serveur parent.
     */
    private void sendPing() {
    	try {
    		SentenceBuilder builder = new SentenceBuilder();
    		builder.setCommand("$FRCMD");
    		builder.setField(1, PhoneInformation.getDeviceId(this));
    		builder.setField(2, "_Ping");
    		builder.setField(3, "Inline");
    
    		commandSender.sendCommand(new OutgoingCommand(builder.toSentence(), true, null));
    	} catch (Exception e) {
    		logger.e("HeartService", "Could not send PING: " + e.getMessage());
    	}
    }
}
