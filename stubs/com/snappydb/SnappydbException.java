/*
 * Stand-in for SnappyDB's SnappydbException (SnappyDB's AAR holds only Android native libraries,
 * which cannot load on this JVM). See DB.java.
 */
package com.snappydb;

public class SnappydbException extends Exception {
    public SnappydbException(String message) {
        super(message);
    }
}
