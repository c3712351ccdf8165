package com.obmelio.android.tracker.services;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

public class ClickCommandHandler extends Activity {

	/**
	 * Android talks to the app through Intents. Let's listen to them and forward any command to AppCommandHandlerService 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Uri referrerUri = this.getIntent().getData();
		if (referrerUri != null) { // app was executed through a URI
			List<String> segments = referrerUri.getPathSegments();
			if (segments != null && !segments.isEmpty()) {
				if (segments.get(0).equals("andr")) // commands arrive under the "andr" path: .../andr/<command>
				{
					if ((referrerUri.getQueryParameter("qr") != null) && (!referrerUri.getQueryParameter("qr").isEmpty()))
					{ // referrer from the Play Store carries the registration token in "qr"
						Log.d("AutoRegistrationHandler", "Received referrer intent from Play Store");
	      				Intent autoregisterService = new Intent(this, AutoRegistrationService.class);
	      				autoregisterService.setAction("com.obmelio.android.tracker.action.AUTOREGISTER_TRACKER");
	      				autoregisterService.putExtra("AUTOREGISTER_TOKEN", referrerUri.getQueryParameter("qr"));
	      				startService(autoregisterService);
	      				finish();	// Do not hang around if it's not needed anymore
					}
					else 
					{
						String command;
						if (segments.size()>1)
						{
							command = segments.get(1);
						}
						else
						{
							command = referrerUri.getQueryParameter("r");
						}
						// A link with no command has nothing to forward
						if (command != null) {
							// Sometimes command is received in the format GGS,command
							if (command.contains("GGS,")) command = command.substring( command.lastIndexOf("GGS,") + 4 );
						
							Intent startSelfIntent = new Intent(this, AppCommandHandlerService.class);
							startSelfIntent.setAction("com.obmelio.android.tracker.action.PROCESS_APP_COMMAND");
							startSelfIntent.putExtra("APP_COMMAND", command);
							startService(startSelfIntent);
						}
						finish(); // Do not hang around if it's not needed anymore
					}
				}
			}
		}
		// The activity is invisible, so it closes whatever the link held.
		finish();
	}
}
