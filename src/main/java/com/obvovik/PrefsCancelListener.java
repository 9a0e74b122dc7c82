/*
 * Dialog button handler that cancels its dialog, so any cancel listener runs before the dialog
 * closes.
 */
package com.obvovik;

import android.content.DialogInterface;

class PrefsCancelListener implements DialogInterface.OnClickListener
{
    PrefsCancelListener(Prefs host_p)
    {
        super();
        prefs = host_p;
    }


    final Prefs prefs;


    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.cancel ();
    }
}
