/*
 * A start and stop pair for a backup location source.
 */
package com.obmelio.android.tracker.gps;

public interface IBackupLocation {
    void start();
    void stop();
}
