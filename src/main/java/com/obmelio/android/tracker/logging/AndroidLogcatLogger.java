/*
 * Writes log calls to Android logcat. Every call drops a message whose tag or text is empty.
 * Verbose, debug, info and warning calls are also filtered by the application's log level. Error
 * and wtf calls reach logcat whenever their text is non-empty.
 */
package com.obmelio.android.tracker.logging;

import android.util.Log;

import com.obmelio.android.tracker.GlobalApplication;
import com.obmelio.core.logging.ILogger;
import com.obmelio.core.logging.LOG_LEVEL;

public class AndroidLogcatLogger implements ILogger {
	@Override
	public void v(String tag, String message) {
        if (tag.isEmpty() || message.isEmpty())
            return;

        if (!GlobalApplication.shouldLog(LOG_LEVEL.VERBOSE))
			return;

		Log.v(tag, message);
	}

	@Override
	public void d(String tag, String message) {
        if (tag.isEmpty() || message.isEmpty())
            return;

        if (!GlobalApplication.shouldLog(LOG_LEVEL.DEBUG))
			return;

		Log.d(tag, message);
	}

	@Override
	public void i(String tag, String message) {
        if (tag.isEmpty() || message.isEmpty())
            return;

        if (!GlobalApplication.shouldLog(LOG_LEVEL.INFO))
			return;

		Log.i(tag, message);
	}

	@Override
	public void w(String tag, String message) {
        if (tag.isEmpty() || message.isEmpty())
            return;

        if (!GlobalApplication.shouldLog(LOG_LEVEL.WARNING))
			return;

		Log.w(tag, message);
	}
	
	@Override
	public void e(String tag, String message) {
        if (tag.isEmpty() || message.isEmpty())
            return;

		// Errors skip the level check, so they are written whatever level is configured.
		Log.e(tag, message);
	}
	
	@Override
	public void wtf(String tag, String message) {
        if (tag.isEmpty() || message.isEmpty())
            return;

		Log.wtf(tag, message);
	}

	/**
	 * Logcat holds nothing to clean up, so tidy does nothing.
	 */
	@Override
	public void tidy() {
        // nothing here
    }
}
