/*
 * Dialog button handler that stores true under "OBVOVIK::permission_SMS_CALL" in the host's
 * preferences, then dismisses the dialog.
 */
package com.obvovik;

import android.content.DialogInterface;
import android.content.SharedPreferences;

class SmsPermissionListener implements DialogInterface.OnClickListener
{
    SmsPermissionListener(OBVOVIK host_p)
    {
        super();
        obvovik = host_p;
    }


    final OBVOVIK obvovik;


    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        SharedPreferences.Editor editor_o = obvovik.preferences.edit();

        editor_o.putBoolean("OBVOVIK::permission_SMS_CALL", true);
        // commit writes synchronously, so the flag is stored before the dialog closes.
        editor_o.commit();

        dialog.dismiss();
    }
}
