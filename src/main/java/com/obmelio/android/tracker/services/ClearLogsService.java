/*
 * Clears the current log file on the worker thread, then shows a toast on the main thread. The
 * toast reports success, or says the file did not exist, depending on what clearCurrentLog
 * returned.
 */
package com.obmelio.android.tracker.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.obmelio.android.tracker.GlobalApplication;
import com.obmelio.android.tracker.R;

public class ClearLogsService extends IntentService {

    Handler mainThreadHandler = null;

    public ClearLogsService() {
        super("ClearLogsService");
        mainThreadHandler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }

        // The clear runs on the IntentService worker thread, so file work stays off the main
        // thread.
        final boolean result = GlobalApplication.get().getLogStorage().clearCurrentLog();

        // The result is final so the posted Runnable can use it. Toasts need a looper thread,
        // which is why the message goes through the main-thread handler.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ClearLogsService.this,
                        result ? R.string.toast_log_clear_success : R.string.toast_log_file_not_exists,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }
}
