/*
 * Dialog button handler that only cancels the dialog it is attached to, leaving gallery state
 * untouched.
 */
package com.obvovik.visualizations;

import android.content.DialogInterface;

class GalleryCancelListener implements DialogInterface.OnClickListener {
	private final MediaGalleryActivity activity;

	GalleryCancelListener(MediaGalleryActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
