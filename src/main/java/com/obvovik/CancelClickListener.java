/*
 * Dialog button listener that cancels its dialog whichever button was pressed, ignoring the button
 * index.
 */
package com.obvovik;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

    final AIRS_sensorselection activity;

    CancelClickListener(AIRS_sensorselection activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }

}
