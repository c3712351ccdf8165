/*
 * Parcelable snapshot of battery level and voltage; writeToParcel and the private Parcel
 * constructor use the same order, level then voltage, and must stay in step.
 */
package com.obmelio.android.tracker.data;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Battery level in percent (-1 when unknown) and voltage in volts, read from an
 * ACTION_BATTERY_CHANGED intent.
 */
public class BatteryStatus implements Parcelable {
    public int level;
    public float batteryVoltage;

    /**
     * A missing voltage extra reads as 0 and gives 0.0 volts; 3850 millivolts gives 3.85.
     */
    public BatteryStatus(Intent batteryIntent) {
        int rawLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Level is rawLevel scaled to percent with integer division: rawLevel 45 with scale 50
        // gives 90, and 1 of 3 gives 33. A missing level or a scale of 0 or less gives -1.
        level = (rawLevel >= 0 && scale > 0) ? rawLevel * 100 / scale : -1;
        // The intent gives millivolts.
        batteryVoltage = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) / 1000f;
    }

    private BatteryStatus(Parcel in) {
        level = in.readInt();
        batteryVoltage = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(level);
        out.writeFloat(batteryVoltage);
    }

    public static final Parcelable.Creator<BatteryStatus> CREATOR = new Parcelable.Creator<BatteryStatus>() {
        @Override
        public BatteryStatus createFromParcel(Parcel in) {
            return new BatteryStatus(in);
        }

        @Override
        public BatteryStatus[] newArray(int size) {
            return new BatteryStatus[size];
        }
    };
}
