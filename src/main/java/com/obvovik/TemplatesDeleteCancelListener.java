/*
 * Dialog button handler that only cancels its dialog, leaving every template file untouched; any
 * cancel listener runs before it closes.
 */
package com.obvovik;

import android.content.DialogInterface;

class TemplatesDeleteCancelListener implements DialogInterface.OnClickListener
{
    TemplatesDeleteCancelListener(AIRS_templates host_p)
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
