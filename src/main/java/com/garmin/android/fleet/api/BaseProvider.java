package com.garmin.android.fleet.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

/**
 * Base class used for Fleet API providers.
 * 
 *
 * @param <T> Provider type parametrization.
 */
public abstract class BaseProvider<T extends BaseProvider<T>> implements ServiceConnection {
    private static final String TAG = "garmin.fleet.api";
    // How long checkWaitService waits for the service to connect.
    private static final int    BINDER_TIMEOUT_MS = 2000;

    // Polling interval while waiting for the service, and delay between rebind attempts
    protected static final int SLEEP_TIME_IN_MILLIS = 100;
    protected static final int SLEEP_TIME_SERVICE_NA = 1000;

    /**
     * isBound means the Android bindService call was accepted. isConnected means
     * onServiceConnected arrived and no disconnect has followed.
     */
    private boolean                 isBound         = false;
    private boolean                 isConnected = false;
    private IConnectionListener<T>  listener        = null;
    private IBinder                 serviceBinder   = null;
    private DeathMonitor            deathMonitor    = new DeathMonitor();

    // Members used to rebind after the service died
    private Context context = null;
    /**
     * True from bindService until unbindService. While true, the death handler keeps trying to
     * rebind and checkWaitService keeps waiting.
     */
    private boolean serviceNeeded = false;
    private HandlerThread handlerThread = null;
    private Handler handler = null;

    /**
     * Bind to the provider
     * 
     * @param context    App context
     * @param listener  {@code IConnectionListener} of type {@code <T>} used for responding to connecting and disconnecting events.
     * @throws AlreadyBoundException    If the provider is already bound, {@code unbindService} must be called before this method can be called again.
     * @throws ServiceNotAvailableException    The service is not available on the system.
     */
    public synchronized void bindService(Context context, IConnectionListener<T> listener) throws AlreadyBoundException, ServiceNotAvailableException, SecurityException {
        // Set before the isBound check, so even a call that throws AlreadyBoundException marks the
        // service as needed and replaces the stored context.
        serviceNeeded = true;
        this.context = context;
        if (isBound) {
            throw new AlreadyBoundException();
        }
        this.listener = listener;

        try {
            Log.v(TAG, "context bindService called");
            // Android refuses implicit service intents from apps targeting 21 and later, so the
            // service found for the action is bound explicitly. When none is found, none binds.
            Intent intent = new Intent(getBindServiceAction());
            ResolveInfo service = context.getPackageManager().resolveService(intent, 0);
            if (service != null) {
                intent.setClassName(service.serviceInfo.packageName, service.serviceInfo.name);
            }
            isBound = service != null && context.bindService(intent, this, Context.BIND_AUTO_CREATE);
            // A false return means the service could not be found or bound. The listener is
            // dropped so no callback reaches it, and a refused binding is released.
            if (!isBound) {
                this.listener = null;
                if (service != null) {
                    context.unbindService(this);
                }
                throw new ServiceNotAvailableException();
            }
        } catch (SecurityException se) {
            // The connection is released before the SecurityException is rethrown. isBound stays
            // false.
            context.unbindService(this);
            throw se;
        } 
    }

    /**
     * Internal method to block on the service being connected.
     *
     * Throws NotConnectedException if the service is no longer needed or does not
     * connect within the timeout.
     */
    protected void checkWaitService() throws RemoteException {
        // Polls every 100 ms for up to 2000 ms by wall clock. The lock is released during each
        // sleep so onServiceConnected can set isConnected. An interrupt ends the wait with the
        // thread's interrupt flag set again.
        long stopTime = System.currentTimeMillis() + BINDER_TIMEOUT_MS;

        for (;;) {
            synchronized (this) {
                if (!serviceNeeded) {
                    throw new NotConnectedException();
                }
                if (isConnected) {
                    return;
                }
                if (System.currentTimeMillis() > stopTime) {
                    throw new NotConnectedException();
                }
            }

            try {
                Thread.sleep(SLEEP_TIME_IN_MILLIS);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                throw new NotConnectedException();
            }
        }
    }

    /**
     * Unbind the provider from the service
     * 
     * All subsequent calls to the provider methods can now throw NotConnectedException
     */
    public void unbindService(Context context) {
        // The listener is captured under the lock but called after it is released, so app code
        // never runs while this monitor is held.
        IConnectionListener<T> disconnectedListener = null;

        synchronized (this) {
            serviceNeeded = false;
            if (isConnected) {
                isConnected = false;
                disconnectedListener = listener;
                disconnectServiceInterface();
                if(serviceBinder != null) {
                    // Unlinking keeps a later binder death from posting a rebind after the caller
                    // has unbound.
                    serviceBinder.unlinkToDeath(deathMonitor, 0);
                }
                serviceBinder = null;
            }

            if (isBound) {
                isBound = false;
                // Unbinds with the context passed here, not the one stored by bindService.
                context.unbindService(this);
            }
            this.listener = null;
            // A later death starts a new handler thread.
            if (handlerThread != null) {
                handlerThread.quitSafely();
                handlerThread = null;
            }
        }
        if (disconnectedListener != null) {
            disconnectedListener.onServiceDisconnected((T) this);
        }
    }

    /**
     * Called when the provider connects to the service
     * 
     * @param componentName The componentName of the connected service
     * @param binder  Binder of the connected service
     */
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
        IConnectionListener<T> connectedListener = null;
        synchronized(this) {
            isConnected = true;
            serviceBinder = binder;
            // The service interface is set up before the listener is told, so provider calls made
            // from onServiceConnected find it ready. If linkToDeath fails, the failure is only
            // logged, and no automatic rebind will follow that binder's death.
            connectServiceInterface(binder);
            connectedListener = listener;
            try {
                binder.linkToDeath(deathMonitor,0);
            }
            catch (RemoteException e){
                Log.e(TAG, "Could not link to binder death");
            }
        }
        if (connectedListener != null) {
            connectedListener.onServiceConnected((T) this);
        }
    }

    /**
     * Called when the provider disconnects from the service
     * 
     * All subsequent calls to the provider methods will now throw NotConnectedException
     * 
     * @param componentName The componentName of the disconnected service
     */
    public void onServiceDisconnected(ComponentName componentName) {
        IConnectionListener<T> disconnectedListener = null;
        synchronized (this) {
            // isBound is left true. Android keeps the binding and calls onServiceConnected again
            // if the service comes back.
            isConnected = false;
            disconnectServiceInterface();
            disconnectedListener = listener;
            serviceBinder=null;
        }
        if (disconnectedListener != null) {
            disconnectedListener.onServiceDisconnected((T) this);
        }
    }

    // Watches for a dying service
    private final class DeathMonitor implements IBinder.DeathRecipient {
        /**
         * This runs on a binder thread. The handler thread is created once on first death and
         * reused, so the sleeping rebind loop runs off the binder thread.
         */
        public void binderDied() {
            if(handlerThread == null) {
                handlerThread = new HandlerThread("Base Provider Death Handler");
                handlerThread.start();
                handler = new Handler(handlerThread.getLooper());
            }

            handler.post(new Runnable() {
                public void run() {
                    binderDeath();
                }
            });
        }
    }

    /**
     * Marks the provider unbound, waits one second for the service to restart, then tries
     * bindService once a second. The loop ends on a successful rebind, when serviceNeeded turns
     * false, on AlreadyBoundException, or on SecurityException.
     */
    private void binderDeath() {
        synchronized(this) {
            isBound = false;
        }
        // Sleep to let service come back, if it can
        try {
            Thread.sleep(SLEEP_TIME_SERVICE_NA);
        } catch (InterruptedException e) {
            Log.e(TAG, "Sleep interrupted before rebind attempt");
        }

        for (;;) {
            synchronized(this) {
                if (!serviceNeeded) {
                    return;
                } else if (!isBound) {
                    try {
                        // Called while holding this monitor; the synchronized bindService
                        // re-enters it. Rebinding reuses the stored context and listener.
                        bindService(this.context, this.listener);
                        // Bound again: the thread is free for the next death.
                        return;
                    } catch (ServiceNotAvailableException se) {
                        // Do nothing, try again.
                    } catch (AlreadyBoundException ae) {
                        Log.e(TAG, "Already bound when waiting to rebind");
                        isBound = true;
                        return;
                    } catch (SecurityException s) {
                        Log.v(TAG, "Security Exception while trying to rebind: " + s);
                        return;
                    }
                }
            }
            try {
                Thread.sleep(SLEEP_TIME_SERVICE_NA);
            } catch (InterruptedException ie) {
                Log.e(TAG, "Sleep interrupted on rebind attempt");
            }
        }
    }

    /**
     * bindService support method to get the bind service Action string.
     * 
     * @return a string.
     */
    protected abstract String getBindServiceAction(); 

    /**
     * Called after the provider connects to the service, used to initialize any service objects
     * 
     * @param binder Binder of the connected service
     */
    protected abstract void connectServiceInterface(final IBinder binder);

    /**
     * Called after the provider disconnects to the service, used to deallocate any service objects
     */
    protected abstract void disconnectServiceInterface();

}
