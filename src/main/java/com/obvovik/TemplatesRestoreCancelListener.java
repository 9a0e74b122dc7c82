/*
 * Dialog button handler that only cancels its dialog, so no settings are restored and any cancel
 * listener runs before it closes.
 */
package com.obvovik;

import android.content.DialogInterface;

class TemplatesRestoreCancelListener implements DialogInterface.OnClickListener
{
    TemplatesRestoreCancelListener(AIRS_templates host_p)
    {
        super ();
        templates = host_p;
    }


    final AIRS_templates templates;


    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.cancel ();
    }
}
