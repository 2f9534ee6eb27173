/*
 * A BroadcastReceiver that stores the battery level and charging state for the current trip
 * whenever either one changes. enableTracking(true) resets the remembered values to -1 and
 * unknown, so the first reading after enabling always differs and is stored. Each stored reading
 * writes a FixBattery and a ProcessingQueue entry that shares its timestamp. Disabling unregisters
 * the receiver and only logs if it was not registered.
 */
package com.dalnetix.dil.tex.sdk.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import com.dalnetix.dil.tex.sdk.service.CollectorService;
import com.dalnetix.dil.tex.sdk.util.AxaDataSqliteHelper;

import java.sql.SQLException;

public class BatteryTracker extends BroadcastReceiver {
    private final CollectorService mContext;
    private AxaDataSqliteHelper mDatabaseHelper;
    private int mPreviousBatteryLevel;
    private FixBattery.BatteryState mPreviousBatteryState;

    public BatteryTracker(CollectorService context, AxaDataSqliteHelper databaseHelper) {
        mContext = context;
        mDatabaseHelper = databaseHelper;
    }

    public void enableTracking(boolean enable) {
        if (enable) {
            mPreviousBatteryLevel = -1;
            mPreviousBatteryState = FixBattery.BatteryState.unknown;

            IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            mContext.registerReceiver(this, batteryFilter);
        } else {
            // Not really serious
            try {
                mContext.unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
                Log.d("BatteryTracker", "Not serious: " + e.getMessage());
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Manage battery level
        int rawLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int level = -1;

        // The level is scaled to a percentage and truncated by the cast. For example, raw 45 at
        // scale 50 gives 90, and 0.999 gives 99.
        float batteryPct = rawLevel / (float) scale;
        level = (int) (batteryPct * 100);

        // Manage battery state
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // FULL counts as plugged. BATTERY_STATUS_UNKNOWN gives unknown. Any other value gives
        // unplugged, including the default of -1 when the extra is missing, because -1 is not the
        // UNKNOWN constant.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
        boolean isUnknown = status == BatteryManager.BATTERY_STATUS_UNKNOWN;

        FixBattery.BatteryState batteryState = FixBattery.BatteryState.unknown;
        if (!isUnknown) {
            batteryState = isCharging ? FixBattery.BatteryState.plugged : FixBattery.BatteryState.unplugged;
        }

        boolean updateRequired = false;

        // Update if battery level has changed
        if (updateRequired || level != mPreviousBatteryLevel) {
            updateRequired = true;
        }

        if (updateRequired || !batteryState.equals(mPreviousBatteryState)) {
            updateRequired = true;
        }

        if (updateRequired) {

            // The remembered values change before the write, so a failed write is not retried by a
            // later broadcast with the same values.
            mPreviousBatteryLevel = level;
            mPreviousBatteryState = batteryState;

            try {
                FixBattery battery = new FixBattery(mContext.getCurrentTrip(), level, batteryState);
                ProcessingQueue queueElement = new ProcessingQueue(battery.timestamp, mContext.getCurrentTrip());
                queueElement.battery = battery;
                mDatabaseHelper.getBatteryDao().create(battery);
                mDatabaseHelper.getProcessingQueueDao().create(queueElement);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
