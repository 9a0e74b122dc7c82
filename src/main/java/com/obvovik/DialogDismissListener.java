/*
 * Dialog button handler whose click only dismisses its dialog, leaving all host state unchanged.
 */
package com.obvovik;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnClickListener
{
    DialogDismissListener(OBVOVIK host_p)
    {
        super();
        obvovik = host_p;
    }


    final OBVOVIK obvovik;


    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }
}
