/*
 * Immutable Parcelable carrying the tracking service's state to the UI. writeToParcel writes the
 * six fields in constructor order, and CREATOR reads them back by passing six reads straight to
 * the constructor. profileId travels in the parcel but has no getter here.
 */
package com.obmelio.android.tracker.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.obmelio.core.ServerEndpoint;

/**
 * The tracking service's state as broadcast in SERVICE_STATE: tracking and connection states, the
 * registered server (null hostname and port 0 when there is none), the profile id and the current
 * activity as a DetectedActivity type.
 */
public class ServiceState implements Parcelable {
    private final int serviceState;
    private final int connectionState;
    private final String hostname;
    private final int port;
    private final int profileId;
    private final int currentActivity;

    public ServiceState(int serviceState, int connectionState, String hostname, int port, int profileId, int currentActivity) {
        this.serviceState = serviceState;
        this.connectionState = connectionState;
        this.hostname = hostname;
        this.port = port;
        this.profileId = profileId;
        this.currentActivity = currentActivity;
    }

    public int getServiceState() {
        return serviceState;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public int getCurrentActivity() {
        return currentActivity;
    }

    public ServerEndpoint getServer() {
        // Builds a new ServerEndpoint on each call from the stored hostname and port; with no
        // server these are null and 0.
        return new ServerEndpoint(hostname, port);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(serviceState);
        out.writeInt(connectionState);
        // writeString accepts null and readString returns it as null, so a missing hostname
        // survives the round trip.
        out.writeString(hostname);
        out.writeInt(port);
        out.writeInt(profileId);
        out.writeInt(currentActivity);
    }

    public static final Parcelable.Creator<ServiceState> CREATOR = new Parcelable.Creator<ServiceState>() {
        @Override
        public ServiceState createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads run in the same order as the
            // writes in writeToParcel; reordering either side shifts every later field.
            return new ServiceState(in.readInt(), in.readInt(), in.readString(), in.readInt(), in.readInt(), in.readInt());
        }

        @Override
        public ServiceState[] newArray(int size) {
            return new ServiceState[size];
        }
    };
}
