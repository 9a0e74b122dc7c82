/*
 * Dialog button handler that cancels its dialog and then finishes the shortcut activity, so no
 * activity stays open behind it.
 */
package com.obvovik;

import android.content.DialogInterface;

class ShortcutCancelListener implements DialogInterface.OnClickListener
{
    ShortcutCancelListener(AIRS_shortcut host_p)
    {
        super();
        shortcut = host_p;
    }


    final AIRS_shortcut shortcut;


    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.cancel();
        shortcut.finish();
    }
}
