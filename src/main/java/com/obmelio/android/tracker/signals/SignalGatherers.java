/*
 * Holds signal gatherers keyed by their signal name, at most one per name when they are added
 * through register.
 */
package com.obmelio.android.tracker.signals;

import java.util.ArrayList;
import java.util.List;

public class SignalGatherers {
	
	@SuppressWarnings("rawtypes")
	final List<ISignalGatherer> gatherers = new ArrayList<ISignalGatherer>();
	
	@SuppressWarnings("rawtypes")
	public void register(ISignalGatherer gatherer) {
		// Removing any gatherer with the same name first turns register into a replace; the new
		// one goes to the end.
		unregister(gatherer);
		gatherers.add(gatherer);
	}

	@SuppressWarnings("rawtypes")
	public void unregister(ISignalGatherer gatherer) {

		int gathererIndex = -1;
		
		// Scans the whole list, so the last matching index wins.
		for(int i = 0; i < gatherers.size(); ++i)
			if(gatherers.get(i).getSignalName().equals(gatherer.getSignalName())) 
				gathererIndex = i;
		
		if(gathererIndex > -1)
			gatherers.remove(gathererIndex);
	}
	
	
	@SuppressWarnings("rawtypes")
	public ISignalGatherer getGatherer(String name) {
		for(int i = 0; i < gatherers.size(); ++i)
			if(gatherers.get(i).getSignalName().equals(name)) 
				return gatherers.get(i);
		
		// Null when no gatherer has that name.
		return null;
	}
}
