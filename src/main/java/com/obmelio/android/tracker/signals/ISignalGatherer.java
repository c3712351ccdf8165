/*
 * Named signal source fed values of type V, with login and upload hooks taking a track point.
 */
package com.obmelio.android.tracker.signals;

import com.obmelio.core.TrackPoint;

public interface ISignalGatherer<V>
{
	void doLogin(TrackPoint atPoint);
	void doUpload(TrackPoint atPoint);
	
	void gatherEvent(V value);
	String getSignalName();
}
