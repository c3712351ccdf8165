/*
 * Uploads the battery percentage to the tracker only when it changes from the last value seen.
 */
package com.obmelio.android.tracker.signals;

import com.obmelio.core.TrackPoint;
import com.obmelio.core.Tracker;
import com.obmelio.core.logging.ILogger;

public class BatteryLifeGatherer implements ISignalGatherer<Integer>
{
	
	private final ILogger logger;
	private final Tracker tracker;
	private int currentPercentage = 0;
	
	public BatteryLifeGatherer(ILogger logger, Tracker trk)
	{
		this.logger = logger;
		tracker = trk;
	}

	@Override
	public String getSignalName() { return "BatteryLevel"; }
	
	@Override
	public void gatherEvent(Integer value)
	{
		// Starting at 0, readings 80, 80, 79 upload 80 and then 79; a first reading of 0 is never
		// sent.
		if(currentPercentage == value) return;
		currentPercentage = value;
		
		tracker.uploadSignal(getSignalName(), Integer.toString(currentPercentage));
	}
	@Override
	public void doUpload(TrackPoint pt) {};
	
	@Override
	public void doLogin(TrackPoint pt) { }
}
