/*
 * Applies the geocode result the user picked: which is the tapped item's index into
 * task.addresses. The row at editPosition gets that result's coordinates, a radius and the typed
 * text. If anything throws, for example when which lies outside the list, a not-found toast
 * appears and the row's label is set to empty.
 */
package com.obvovik.add;

import android.content.DialogInterface;

import com.obvovik.R;
import com.obvovik.helpers.ToastHelper;

class LookupResultListener implements DialogInterface.OnClickListener {

	final AddLocationLabelActivity.GeocodeTask task;

	LookupResultListener(AddLocationLabelActivity.GeocodeTask aTask) {
		task = aTask;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		try {

			task.activity.latitudes.set(task.activity.editPosition,
					task.addresses.get(which).getLatitude());
			task.activity.longitudes.set(task.activity.editPosition,
					task.addresses.get(which).getLongitude());

			// Radius follows the row's chosen type: type 0 gets 500, any other type 20000.
			if (task.activity.currentHolder.typeSpinner.getSelectedItemPosition() == 0) {
				task.activity.radiuses.set(task.activity.editPosition, 500);
			} else {
				task.activity.radiuses.set(task.activity.editPosition, 20000);
			}

			task.activity.labels.set(task.activity.editPosition,
					task.activity.labelInput.getText().toString());

			// The row shows the text as typed, the same value just stored in labels.
			task.activity.currentHolder.labelText
					.setText(task.activity.labelInput.getText().toString());
			// The unsaved color marks the row as changed but not yet confirmed.
			task.activity.currentHolder.confirmButton
					.setBackgroundColor(task.activity.unsavedColor);

		} catch (Exception ex) {
			ToastHelper
					.showToast(
							task.activity.getApplicationContext(),
							task.activity
									.getString(R.string.LocationLabelsNothingFound));

			// On failure the row and its stored label are both emptied, so they stay in step.
			task.activity.currentHolder.labelText.setText("");
			task.activity.labels.set(task.activity.editPosition, "");
		}

		dialog.dismiss();

	}

}
