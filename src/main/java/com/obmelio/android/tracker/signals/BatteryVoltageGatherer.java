package com.obmelio.android.tracker.signals;

import com.obmelio.core.TrackPoint;
import com.obmelio.core.Tracker;
import com.obmelio.core.logging.ILogger;

import java.util.Date;

public class BatteryVoltageGatherer implements ISignalGatherer<Float> {

	private final ILogger logger;
	private final Tracker tracker;
	// None added yet, so the first reading is queued at once.
	private Date lastAddedTime = new Date(0);
	
	public BatteryVoltageGatherer(ILogger logger, Tracker trk) {
		this.logger = logger;
		tracker = trk;
	}

	@Override
	public String getSignalName() {
		return "BatteryVoltage";
	}
	

	@Override
	public void gatherEvent(Float value) {

		// Don't send a signal if another one was added within the last minute
		Date currentTime = new Date();
		if(currentTime.getTime() - lastAddedTime.getTime() <= 60*1000)
			return;
		
		lastAddedTime = currentTime;
		
		// Send signal
		tracker.queueSignal(this.getSignalName(), Float.toString(value));
	}
	
	@Override
	public void doLogin(TrackPoint pt) { }
	
	@Override
	public void doUpload(TrackPoint pt) {};
}
