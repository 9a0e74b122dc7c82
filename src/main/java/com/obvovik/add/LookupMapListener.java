/*
 * Opens AddLocationMapActivity so that one of the geocoder's results can be picked on a map. Each
 * address's longitude, latitude and a one-line place text go into three parallel arrays. The typed
 * place and the edited row's position are added, and the map is started for a result with request
 * code 101.
 */
package com.obvovik.add;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;

class LookupMapListener implements DialogInterface.OnClickListener {

	final AddLocationLabelActivity.GeocodeTask task;

	LookupMapListener(AddLocationLabelActivity.GeocodeTask aTask) {
		task = aTask;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		Intent mapIntent = new Intent(task.activity.getApplicationContext(),
				AddLocationMapActivity.class);

		Bundle extras = new Bundle();

		double[] longitudes = new double[task.addresses.size()];
		double[] latitudes = new double[task.addresses.size()];
		String[] places = new String[task.addresses.size()];

		// Index c refers to the same address in all three arrays.
		for (int c = 0; c < task.addresses.size(); c++) {
			longitudes[c] = task.addresses.get(c).getLongitude();
			latitudes[c] = task.addresses.get(c).getLatitude();

			Address currentAddress = task.addresses.get(c);
			places[c] = "";
			// getMaxAddressLineIndex() is the index of the last line, so it is included
			for (int a = 0; a <= currentAddress.getMaxAddressLineIndex(); a++) {
				// Lines that are null are skipped. The lines "Main St 1" and "Town" with the
				// country "X" give "Main St 1, Town, X".
				if (currentAddress.getAddressLine(a) != null) {
					places[c] += currentAddress.getAddressLine(a);

					if (a < currentAddress.getMaxAddressLineIndex()) {
						places[c] += ", ";
					}
				}
			}

			if (currentAddress.getCountryName() != null) {
				places[c] += ", " + currentAddress.getCountryName();
			}
		}

		extras.putDoubleArray("longitude", longitudes);
		extras.putDoubleArray("latitude", latitudes);
		extras.putStringArray("places", places);

		extras.putString("place", task.activity.labelInput.getText().toString());
		extras.putInt("selected_item", task.activity.editPosition);
		mapIntent.putExtras(extras);

		try {
			// If the map cannot be started, the exception is ignored, and the dialog is dismissed
			// either way.
			task.activity.activity.startActivityForResult(mapIntent, 101);
		} catch (Exception ex) {
		}

		dialog.dismiss();
	}

}
