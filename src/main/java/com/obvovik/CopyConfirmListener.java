package com.obvovik;

import android.content.DialogInterface;

/**
 * Dismisses the dialog and records that the AIRS settings were copied.
 *
 */
class CopyConfirmListener implements DialogInterface.OnClickListener {
    final OBVOVIK obvovik;

    /**
     * Class constructor.
     *
     * @param obvovik
     */
    CopyConfirmListener(OBVOVIK obvovik) {
        this.obvovik = obvovik;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        // Record that settings have been copied over.
        obvovik.preferencesEditor.putBoolean("OBVOVIK::copied_AIRS", true);
        // commit() writes synchronously, so the flag is on disk before the dialog's caller
        // continues.
        obvovik.preferencesEditor.commit();
    }
}
