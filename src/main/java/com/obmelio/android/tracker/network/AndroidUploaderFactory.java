/*
 * Hands out the two uploaders the tracker uses, one for fixes and one for photos as raw bytes.
 * Each call builds a new instance around the connection manager, logger and phone identifier given
 * at construction.
 */
package com.obmelio.android.tracker.network;

import com.obmelio.android.tracker.camera.AndroidPhotoUploader;
import com.obmelio.core.async.Fix;
import com.obmelio.core.logging.ILogger;
import com.obmelio.core.network.ConnectionManager;
import com.obmelio.core.network.IUploader;
import com.obmelio.core.network.IUploaderFactory;

public class AndroidUploaderFactory implements IUploaderFactory {
    private final ConnectionManager connectionManager;
    private final ILogger logger;
    private final String phoneIdentifier;

    public AndroidUploaderFactory(ConnectionManager connectionManager, ILogger logger, String phoneIdentifier) {
        this.phoneIdentifier = phoneIdentifier;
        this.connectionManager = connectionManager;
        this.logger = logger;
    }

    @Override
    public IUploader<Fix> createFixUploader() {
        // Each call returns a new fix uploader, and instances share only the injected
        // collaborators.
        return new AndroidFixUploader(connectionManager, logger, phoneIdentifier);
    }

    @Override
    public IUploader<byte[]> createPhotoUploader() {
        return new AndroidPhotoUploader(connectionManager, logger, phoneIdentifier);
    }
}
