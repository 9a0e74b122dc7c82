package com.obvovik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Receives the battery broadcasts while AIRS_local records and hands it the level in percent.
 */
class BatteryReceiver extends BroadcastReceiver {
    final AIRS_local service;

    BatteryReceiver(AIRS_local service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        if (level >= 0 && scale > 0) {
            service.batteryChanged(level * 100 / scale);
        }
    }
}
