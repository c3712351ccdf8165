/*
 * Answers the "_PollPosition" tracker command by uploading one fix built from the newest last
 * known location among the enabled providers. The caller asks doesHandleCommand first and then
 * calls handle. handle needs an open connection, scans the providers, and uploads through a new
 * AndroidFixUploader keyed by the device id.
 */
package com.obmelio.android.tracker.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.obmelio.android.tracker.information.PhoneInformation;
import com.obmelio.android.tracker.network.AndroidFixUploader;
import com.obmelio.core.TrackPoint;
import com.obmelio.core.async.Fix;
import com.obmelio.core.command.TrackerCommand;
import com.obmelio.core.logging.ILogger;
import com.obmelio.core.network.ConnectionManager;
import com.obmelio.core.network.ITrackerCommandHandler;

import java.util.Date;
import java.util.List;

public class PollPositionHandler implements ITrackerCommandHandler {
	
	private final ILogger logger;
	private final Context context;
	private final ConnectionManager connectionManager;
	
	public PollPositionHandler(ILogger logger, Context context, ConnectionManager connectionManager) {
		this.logger = logger;
		this.context = context;
		this.connectionManager = connectionManager;
	}

	@Override
	public boolean doesHandleCommand(TrackerCommand trackerCommand) {
		// Exact, case-sensitive match on the action string.
		return trackerCommand.getAction().equals("_PollPosition");
	}

	@Override
	public boolean handle(TrackerCommand trackerCommand) {
		// Without a connection nothing is read or uploaded, and false is returned.
		if (!this.connectionManager.isConnected())
			return false;
		
		// Pick the most recent last known location across all enabled providers
		LocationManager locmgr = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		List<String> list = locmgr.getProviders(true);
		Location pos = null;
		for(String provider : list) {
			Location tpos = null;
			try
			{
				tpos = locmgr.getLastKnownLocation(provider);
			}
			catch (SecurityException exception)
			{
				// A provider refused for lack of permission leaves tpos null and is skipped, so
				// the remaining providers are still checked.
				logger.e(this.getClass().getSimpleName(), "Permission denied to get last known position");
			}
			if (tpos == null)
				continue;
			// Only a strictly newer time replaces the pick; gps at 1000 ms and network at 2000 ms
			// picks network, while equal times keep whichever came first in the list.
			if (pos == null || tpos.getTime() > pos.getTime())
				pos = tpos;
		}

		AndroidFixUploader fixUploader = new AndroidFixUploader(this.connectionManager, logger, PhoneInformation.getDeviceId(context));
		if (pos == null) {
			// With no usable location a fix is still sent, built from the current time alone, so
			// the poll gets a reply even then.
			fixUploader.uploadCollection(new Fix[] { new Fix(new TrackPoint(new Date()), null) });
		} else {
			TrackPoint newLocation = new TrackPoint(
					pos.getLatitude(),
					pos.getLongitude(),
					pos.hasAltitude() ? pos.getAltitude() : null,
					pos.hasAccuracy() ? pos.getAccuracy() : null,
					pos.hasBearing() ? pos.getBearing() : null,
					pos.hasSpeed() ? pos.getSpeed() : null,
					// Fall back to the current time when the location carries no timestamp
					pos.getTime() != 0 ? new Date(pos.getTime()) : new Date());
			fixUploader.uploadCollection(new Fix[] { new Fix(newLocation, null) });
		}
		return true;
	}
}
