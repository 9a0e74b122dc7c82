package com.obvovik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Locale;

/**
 * This class receives broadcast events. It will process them and may
 * call observers or take other actions.
 */
class ObvovikReceiver extends BroadcastReceiver {
    final OBVOVIK obvovik;

    ObvovikReceiver(OBVOVIK obvovik) {
        this.obvovik = obvovik;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // Restore is done, show the current month again
        if (action.equals("com.obvovik.restore")) {
            // Redraws the month that was shown before the restore.
            obvovik.showMonth(obvovik.month, obvovik.year);
        }

        if (android.content.Intent.ACTION_TIMEZONE_CHANGED.compareTo(action) == 0) {
            Calendar cal = Calendar.getInstance(Locale.getDefault());
            // In milliseconds. For example, UTC+1 during daylight saving gives 3,600,000 +
            // 3,600,000 = 7,200,000.
            OBVOVIK.timezoneOffset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
        }
    }

}
