package com.obvovik.add;

import android.content.DialogInterface;

/**
 * OK button of LocationLabelDialog. Stores a location label of the chosen type at the event's
 * position, with the typed name and the event's image, then reloads the story's events.
 */
class LocationLabelSaveListener implements DialogInterface.OnClickListener {

	LocationLabelSaveListener() {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		int type = LocationLabelDialog.typeSpinner.getSelectedItemPosition();

		// The ID is the current time in milliseconds; the radius follows the type as on the
		// labels screen: type 0 gets 500, any other type 20000.
		String sqlString = "INSERT into airs_location_labels (ID, Type, SensorInfo, Label, Image, Latitude, Longitude, Radius) VALUES (?, ?, '', ?, ?, ?, ?, ?)";
		LocationLabelDialog.database.execSQL(sqlString, new Object[] {
				System.currentTimeMillis(), type,
				LocationLabelDialog.labelText.getText().toString(),
				LocationLabelDialog.locationName,
				String.valueOf(LocationLabelDialog.latitude),
				String.valueOf(LocationLabelDialog.longitude),
				type == 0 ? 500 : 20000 });

		LocationLabelDialog.activity.loadEvents();
		dialog.dismiss();
	}

}
