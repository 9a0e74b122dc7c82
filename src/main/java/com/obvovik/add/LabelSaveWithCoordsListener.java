/*
 * Saves the dialog's text as the label at editPosition, shows it in the current row and marks the
 * row's confirm button with the unsaved color. It then stores the activity's last known location
 * as that label's latitude and longitude.
 */
package com.obvovik.add;

import android.content.DialogInterface;

class LabelSaveWithCoordsListener implements DialogInterface.OnClickListener {

	final AddLocationLabelActivity activity;

	LabelSaveWithCoordsListener(AddLocationLabelActivity aActivity) {
		activity = aActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		// The text is kept as typed, as in the other label paths.
		activity.labels.set(activity.editPosition, activity.labelInput
				.getText().toString());

		activity.currentHolder.labelText.setText(activity.labels
				.get(activity.editPosition));
		activity.currentHolder.confirmButton
				.setBackgroundColor(activity.unsavedColor);
		activity.currentHolder.dirty = true;

		// lastLocation is dereferenced, so it must be non-null when this button is pressed.
		activity.latitudes.set(activity.editPosition,
				activity.lastLocation.getLatitude());
		activity.longitudes.set(activity.editPosition,
				activity.lastLocation.getLongitude());

	}

}
