package com.obvovik;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class PurchaseListener implements DialogInterface.OnClickListener {
	final OBVOVIK activity;

	// Constructor
	PurchaseListener(OBVOVIK obvovik) {
		super();
		activity = obvovik;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Opens the store page of the licence key app; the app stays in trial until that app is
		// installed.
		Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.storicalicensekey"));
		storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			activity.startActivity(storeIntent);
		}
		catch (Exception e) {}
		dialog.dismiss();
	}
}
