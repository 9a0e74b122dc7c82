/*
 * Dialog button handler for the settings screen that cancels its dialog, which runs any cancel
 * listener before the dialog closes.
 */
package com.obvovik;

import android.content.DialogInterface;

class SettingsCancelListener implements DialogInterface.OnClickListener
{
    SettingsCancelListener(AIRS_settings host_p)
    {
        super();
        settings = host_p;
    }


    final AIRS_settings settings;


    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.cancel ();
    }
}
