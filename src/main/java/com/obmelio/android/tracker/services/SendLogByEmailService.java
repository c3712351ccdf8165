/*
 * Offers today's log file for sending by email, handling each request on a worker thread. It looks
 * for the file under external storage and shows a toast if it is absent; otherwise it builds an
 * ACTION_SEND intent with the file as a stream and opens a chooser narrowed to apps that handle
 * mailto links.
 */
package com.obmelio.android.tracker.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.os.StrictMode;
import android.widget.Toast;

import com.obmelio.android.tracker.R;
import com.obmelio.android.tracker.information.PhoneInformation;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Stack;

public class SendLogByEmailService extends IntentService
{
	Handler mainThreadHandler = null;
	
	// Constructor
    public SendLogByEmailService()
    {
        super("SendLogByEmailService");
        // Created in the constructor, which runs on the main thread, so posted work such as the
        // toast runs there rather than on the worker thread.
        mainThreadHandler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
    	// check if intent is not null
    	if(intent == null) return;
    	
    	// set up email intent to send file as attachment
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);    
        // A wildcard type, so the type does not filter which apps can take the attachment.
        emailIntent.setType("*/*");
        
        File f = new File(Environment.getExternalStorageDirectory(), "ObmeLio");
        // Today's file, named as InternalStorageLogStorage writes it
        String logsFileName = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        File fl = new File(f, "log-" + logsFileName + ".txt");
        
        // if log file doesn't exist - do nothing
        if (!fl.exists())
        {
        	mainThreadHandler.post(new Runnable()
			{
				public void run()
				{
					Toast.makeText(SendLogByEmailService.this, R.string.toast_log_file_not_exists, Toast.LENGTH_SHORT).show();
				}
			});
        	return;
        }
        
        // reset the VM policy so a file:// URI can be shared (avoids FileUriExposedException)
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        
        Uri uri = Uri.fromFile(fl);
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
   
        String subject = "Acme Android Tracker logs from device: " + PhoneInformation.getDeviceId(this);
        String body = "Logfile enclosed.";
        
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@tracker.example" });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject); 
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
		
		Intent chooser = createEmailOnlyChooserIntent(emailIntent, "Send via email");
		// The chooser is launched from a service, which has no task of its own, so it needs a new
		// task.
		chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(chooser);
    }
    
	/**
	 * Works like Intent.createChooser() but only shows applications handling ACTION_SENDTO (should only be email apps).
	 */
	private Intent createEmailOnlyChooserIntent(Intent source, CharSequence chooserTitle) {
	    // Stack is used as a plain list here: remove(0) below takes the earliest added copy.
	    Stack<Intent> intents = new Stack<Intent>();
	    Intent dummy = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
	            "mailto", "info@domain.com", null));
	    // Apps that resolve a mailto send are taken as the email apps; the dummy recipient only
	    // lets the query resolve.
	    List<ResolveInfo> activities = getPackageManager()
	            .queryIntentActivities(dummy, 0);

	    for (ResolveInfo resolveInfo : activities) {
	        // A copy of the full send intent pinned to one package, keeping the attachment,
	        // subject and body.
	        Intent intent = new Intent(source);
	        intent.setPackage(resolveInfo.activityInfo.packageName);
			intents.add(intent);
	    }

	    if (!intents.isEmpty()) {
	        // The first copy becomes the chooser's target and the rest are listed as extra
	        // choices, so each email app appears once.
	        Intent chooserIntent = Intent.createChooser(intents.remove(0),
	                chooserTitle);
	        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents
	                .toArray(new Parcelable[intents.size()]));
	        return chooserIntent;
	    } else {
	        // With no email app found, this falls back to a chooser over every app that takes the
	        // send intent.
	        return Intent.createChooser(source, chooserTitle);
	    }
	}
}
