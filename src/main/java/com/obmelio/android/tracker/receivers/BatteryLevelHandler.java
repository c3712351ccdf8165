/*
 * Reacts to battery broadcasts. It parses them into a BatteryStatus, feeds the level and voltage
 * to their gatherers, then hands the whole status to BatteryUpdateService. Readings whose level is
 * -1 are dropped before anything is recorded.
 */
package com.obmelio.android.tracker.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obmelio.android.tracker.data.BatteryStatus;
import com.obmelio.android.tracker.services.BatteryUpdateService;
import com.obmelio.android.tracker.signals.BatteryLifeGatherer;
import com.obmelio.android.tracker.signals.BatteryVoltageGatherer;

public class BatteryLevelHandler extends BroadcastReceiver {
    private final BatteryLifeGatherer batteryLifeGatherer;
    private final BatteryVoltageGatherer batteryVoltageGatherer;

    public BatteryLevelHandler(BatteryLifeGatherer batteryLifeGatherer, BatteryVoltageGatherer batteryVoltageGatherer) {
        this.batteryLifeGatherer = batteryLifeGatherer;
        this.batteryVoltageGatherer = batteryVoltageGatherer;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // BatteryStatus reads its level and voltage from the broadcast intent. A level of -1 marks
        // a reading that can't be used.
        BatteryStatus state = new BatteryStatus(intent);

        // If this receiver was triggered yet information was invalid, throw it on the floor and
        // wait for it to send us information we can actually use.
        if(state.level == -1) {
            return;
        }

        // The gatherers only ever see valid readings, because the -1 check above returns first.
        // Level is gathered before voltage.
        batteryLifeGatherer.gatherEvent(state.level);
        batteryVoltageGatherer.gatherEvent(state.batteryVoltage);

        Intent serviceIntent = new Intent(context, BatteryUpdateService.class);
        // BatteryStatus is passed as a Parcelable under the key "state". BatteryUpdateService
        // reads it back with getParcelableExtra("state"), so the two keys must match.
        serviceIntent.putExtra("state", state);
        context.startService(serviceIntent);
    }
}
