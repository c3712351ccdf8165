package com.obmelio.android.tracker.storage;

/**
 * Handler of disk writes
 */
public interface ILogStorage {
    /**
     * Appends a line to the current log file
     * @param message The line to append.
     */
    void log(String message);

    /**
     * Today's log contents, or null when it cannot be read.
     */
    Object getCurrentLog();
    /**
     * True only if today's log file was deleted.
     */
    boolean clearCurrentLog();

    /**
     * Cleans up old and useless log files.
     */
    void clean();
}
