/*
 * Operations for driving a heartbeat: start, stop, restart, kill, single pulse.
 */
package com.obmelio.android.tracker.services;

public interface IHeartServiceController {
	
	void start();
	void stop();
	void restart();
	void kill();
	void pulse();
	
}
