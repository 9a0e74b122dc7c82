/*
 * Dialog button handler that resets the host's shown month and year to today, clears search
 * results, and redraws that month.
 */
package com.obvovik;

import android.content.DialogInterface;

import java.util.Calendar;

class DateSelectListener implements DialogInterface.OnClickListener
{
    DateSelectListener(OBVOVIK host_p)
    {
        super();
        obvovik = host_p;
    }


    final OBVOVIK obvovik;


    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Calendar.MONTH is zero-based, so March gives 2 + 1 = 3.
        obvovik.month = obvovik.todayCalendar.get (Calendar.MONTH) + 1;
        obvovik.year = obvovik.todayCalendar.get (Calendar.YEAR);

        obvovik.clearSearchResults();
        obvovik.showMonth (obvovik.month, obvovik.year);

        dialog.dismiss();
    }
}
