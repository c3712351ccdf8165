/*
 * Takes a phone number from a SetNumber intent, saves it and resets pairing, then opens the
 * settings screen; with no number it opens the phone number screen instead. Any other action is
 * ignored.
 */
package com.obmelio.android.tracker.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.obmelio.android.tracker.GlobalApplication;
import com.obmelio.android.tracker.PhoneNumberScreen;
import com.obmelio.android.tracker.SettingsScreen;
import com.obmelio.android.tracker.storage.ITrackerSettings;

public class SetupService extends Service {

	GlobalApplication app;
	
	@Override public IBinder onBind(Intent arg0) {
		return null; // no binding
	}
	
	@Override
	public void onCreate() {
		// The application context is cast to GlobalApplication to reach the preferences store.
		app = (GlobalApplication)getApplicationContext();
	}
	
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	String action = intent.getAction();
    	if(action == null) {
    		return Service.START_NOT_STICKY;
    	}
    	
    	if(action.equals("SetNumber"))
    	{
    		String number = intent.getStringExtra("PhoneNumber");
    		
    		if(number == null || number.isEmpty()) {
    			Intent setupIntent = new Intent(this, PhoneNumberScreen.class);
		    	// Activities started from a service need a new task.
		    	setupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	startActivity(setupIntent);
    		}
    		else {
    			ITrackerSettings prefs = app.getPreferencesStore();
    			prefs.setPhoneNumber(number);
    			// A new number marks the tracker as unpaired.
    			prefs.setPairState(false);
    			
    			Intent setupIntent = new Intent(this, SettingsScreen.class);
		    	setupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	startActivity(setupIntent);
    		}
    	}
        
        return Service.START_NOT_STICKY;
    }
}
