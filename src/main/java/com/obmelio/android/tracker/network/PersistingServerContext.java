/*
 * Keeps the attached server endpoint both in settings storage and in an in-memory copy. Reads
 * prefer the copy and fall back to storage when nothing is cached, as after construction or a
 * wipe.
 */
package com.obmelio.android.tracker.network;

import com.obmelio.android.tracker.storage.ITrackerSettings;
import com.obmelio.core.ServerEndpoint;
import com.obmelio.core.network.IServerContext;

public class PersistingServerContext implements IServerContext {

    private final ITrackerSettings trackerStorage;

    private ServerEndpoint server = null;

    public PersistingServerContext(ITrackerSettings trackerStorage) {
        this.trackerStorage = trackerStorage;
    }

    @Override
    public void setServerEndpoint(ServerEndpoint server) {
        trackerStorage.setAttachedServer(server);

        this.server = new ServerEndpoint(server.getHostname(), server.getPort());
    }

    @Override
    public ServerEndpoint getServerEndpoint() {
	    // Callers get a new ServerEndpoint each time, so changing it does not touch the cached
	    // one.
	    if (server != null)
        	return new ServerEndpoint(server.getHostname(), server.getPort());
	    return trackerStorage.getAttachedServer();
    }

    @Override
    public boolean hasServerEndpoint() {
        return getServerEndpoint() != null;
    }

    @Override
    public void wipeServerEndpoint() {
        server = null;
        trackerStorage.wipeAttachedServer();
    }
}
