/*
 * Stand-in for SnappyDB's DBFactory (SnappyDB's AAR holds only Android native libraries, which
 * cannot load on this JVM). See DB.java.
 */
package com.snappydb;

import android.content.Context;

import java.io.File;

public class DBFactory {
    /**
     * Opens (or creates) the named database in the app's files folder.
     */
    public static DB open(Context context, String dbName) throws SnappydbException {
        return DB.open(new File(context.getFilesDir(), dbName));
    }
}
