/*
 * Listens to connection events and, on REGISTRATION_COMPLETED only, sets the stored pairing flag
 * to true and logs it. Every other event is ignored, and so is the params map in all cases.
 */
package com.obmelio.android.tracker.network;

import com.obmelio.android.tracker.storage.ITrackerSettings;
import com.obmelio.core.logging.ILogger;
import com.obmelio.core.network.IWatchConnectionEvents;
import com.obmelio.core.network.NetworkStatus;

import java.util.Map;

public class SetPairingStateHandler implements IWatchConnectionEvents {

    private final ILogger logger;
    private final ITrackerSettings store;

    public SetPairingStateHandler(ILogger logger, ITrackerSettings store) {
        this.logger = logger;
        this.store = store;
    }

    @Override
    public void event(String eventName, Map<String, String> params) {
        // This is the counterpart of the AuthError handler, which clears the same flag.
        if (eventName.equals(NetworkStatus.REGISTRATION_COMPLETED)) {
            store.setPairState(true);
            logger.v("AuthErrorRepairHandler", "Setting pairing state to true on this endpoint registration after successful pairing response.");
        }
    }
}
