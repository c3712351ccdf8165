package com.obmelio.core;

import com.obmelio.core.storage.IKeyValueStore;

/**
 * Encapsulates access to a remote endpoint
 */
public class ServerEndpoint {
	private final String hostname;
	private final int port;
	private final IKeyValueStore store;

	public ServerEndpoint(String hostname, int port) {
		this.hostname = hostname;
		this.port = port;
		this.store = null;
	}

	/**
	 * A store-backed endpoint reads "hostname" and "port" on every call, so later changes to the
	 * store are seen.
	 */
	public ServerEndpoint(IKeyValueStore store) {
		this.hostname = null;
		this.port = 0;
		this.store = store;
	}

	public String getHostname() {
		return store != null ? store.get("hostname") : hostname;
	}

	public int getPort() {
		// An absent stored port is 0. Integer.parseInt throws NumberFormatException when the
		// stored port is not numeric.
		if (store != null && store.get("port") == null) {
			return 0;
		}
		return store != null ? Integer.parseInt(store.get("port")) :  port;
	}

	public boolean isValidServer() {
		// Valid when either a hostname or a nonzero port is present.
		return (getHostname() != null || getPort() != 0);
	}
}
