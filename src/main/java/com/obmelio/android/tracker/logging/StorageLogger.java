/*
 * Logs each message to a log store and, when one is given, to another logger as well. The level
 * check runs first. The message then goes to the other logger on the caller's thread. Last, a
 * storage write is queued on a private single-thread executor, so stored lines keep call order and
 * the caller does not wait on storage.
 */
package com.obmelio.android.tracker.logging;

import android.util.Log;

import com.obmelio.android.tracker.GlobalApplication;
import com.obmelio.android.tracker.storage.ILogStorage;
import com.obmelio.core.logging.ILogger;
import com.obmelio.core.logging.LOG_LEVEL;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StorageLogger implements ILogger {
	private final ILogStorage storage;
	private final ILogger underlyingLogger;
	/**
	 * One worker thread runs every storage write in the order it was queued.
	 */
	private final ExecutorService thread;
	
	public StorageLogger(ILogStorage storage, ILogger underlyingLogger)
    {
    	this.storage = storage;
    	this.underlyingLogger = underlyingLogger;
		this.thread = Executors.newSingleThreadExecutor();
    }

    public StorageLogger(ILogStorage storage) {
        this(storage, null);
    }

    @Override
    public void v(String tag, String message) {
    	if (!GlobalApplication.shouldLog(LOG_LEVEL.VERBOSE))
    		return;
    	
    	if (underlyingLogger != null)
    		underlyingLogger.v(tag, message);
    	logToStorage("v", tag, message);
	}

	@Override
	public void d(String tag, String message) {
		if (!GlobalApplication.shouldLog(LOG_LEVEL.DEBUG))
    		return;
		
		if (underlyingLogger != null)
    		underlyingLogger.d(tag, message);
    	logToStorage("d", tag, message);
	}

	@Override
	public void i(String tag, String message) {
		if (!GlobalApplication.shouldLog(LOG_LEVEL.INFO))
    		return;
		
		if (underlyingLogger != null)
    		underlyingLogger.i(tag, message);
    	logToStorage("i", tag, message);
	}

	@Override
	public void w(String tag, String message) {
		if (!GlobalApplication.shouldLog(LOG_LEVEL.WARNING))
    		return;
		
		if (underlyingLogger != null)
    		underlyingLogger.w(tag, message);
    	logToStorage("w", tag, message);
	}
	
	@Override
	public void e(String tag, String message) {
		// Error and wtf skip the level check, so they are forwarded and stored at any configured
		// level.
		if (underlyingLogger != null)
    		underlyingLogger.e(tag, message);
    	logToStorage("e", tag, message);
	}
	
	@Override
	public void wtf(String tag, String message) {
		if (underlyingLogger != null)
    		underlyingLogger.wtf(tag, message);
    	logToStorage("wtf", tag, message);
	}
	
	private void logToStorage(final String severity, final String logTag, final String message) 
    {
        if (severity == null || logTag == null || message == null)
            return;

		thread.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// For a debug call with tag "Gps" and message "fix", this stores "[<current
					// date>]:[d]: 'Gps', fix".
					storage.log("[" + new Date().toString() + "]:[" + severity + "]: '" + logTag + "', " + message);
				} catch (Exception ex) {
					// A failed write is reported to logcat under the message's own tag, and the
					// message itself is dropped.
					Log.e(logTag, "Logging failure");
				}
			}
		});
    }
	
	@Override
	public void tidy()
	{
		// clean runs on the calling thread, not on the executor, so writes still queued can land
		// after it.
		this.storage.clean();
		if (this.underlyingLogger != null)
			this.underlyingLogger.tidy();
	}
}
