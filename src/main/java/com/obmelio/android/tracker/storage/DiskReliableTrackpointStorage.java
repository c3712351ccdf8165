/*
 * Persists a buffer of track points as one Java-serialized list in a private app file.
 * updateBuffer overwrites the whole file, readBuffer deserializes it and wipeBuffer deletes it;
 * failures come back as false or null rather than as exceptions.
 */
package com.obmelio.android.tracker.storage;

import android.content.Context;

import com.obmelio.core.TrackPoint;
import com.obmelio.core.settings.IReliableTrackpointStorage;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

public class DiskReliableTrackpointStorage implements IReliableTrackpointStorage {

    private final Context context;

    public DiskReliableTrackpointStorage(Context context) {
        this.context = context;
    }

    @Override
    public boolean updateBuffer(List<TrackPoint> trackPoints) {
        try {
            FileOutputStream fos = context.openFileOutput("com.obmelio.android.tracker.constants.GLOBAL_STORAGE_KEY", Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            // The list and every TrackPoint in it must be serializable; otherwise writeObject
            // throws NotSerializableException, which is an IOException, and the method returns
            // false.
            oos.writeObject(trackPoints);
            oos.close();
            fos.close();
            return true;
        } catch (IOException ignored) {
        }
        return false;
    }

    @Override
    public List<TrackPoint> readBuffer() {
        try (FileInputStream fis = context.openFileInput("com.obmelio.android.tracker.constants.GLOBAL_STORAGE_KEY");
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            return (List<TrackPoint>) ois.readObject();
        } catch (Exception ignored) {
            // Null covers a missing file, for example after wipeBuffer, as well as unreadable or
            // mismatched data.
            return null;
        }
    }

    @Override
    public boolean wipeBuffer() {
        return context.deleteFile("com.obmelio.android.tracker.constants.GLOBAL_STORAGE_KEY");
    }
}
