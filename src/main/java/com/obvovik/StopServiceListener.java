/*
 * Dialog button handler that stops the local recording service. It first commits false under
 * "AIRS_local::running", then stops the service and finishes the shortcut activity.
 */
package com.obvovik;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

class StopServiceListener implements DialogInterface.OnClickListener
{
    StopServiceListener(AIRS_shortcut host_p)
    {
        super();
        shortcut = host_p;
    }


    final AIRS_shortcut shortcut;


    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        SharedPreferences.Editor editor_o = shortcut.preferences.edit ();

        // Written before the stop request, so the stored state already says not running when the
        // service is told to stop.
        editor_o.putBoolean ("AIRS_local::running", false);
        editor_o.commit ();

        shortcut.stopService (new Intent (shortcut.context, AIRS_local.class));

        shortcut.finish ();
    }
}
