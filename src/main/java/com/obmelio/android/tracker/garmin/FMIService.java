package com.obmelio.android.tracker.garmin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FMIService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
