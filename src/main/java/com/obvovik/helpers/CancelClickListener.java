/*
 * Dialog button handler that cancels its dialog, whichever button was pressed.
 */
package com.obvovik.helpers;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
  @Override public void onClick(DialogInterface dialog, int whichButton) {
    dialog.cancel();
  }
}
