/*
 * Opens AddLocationMapActivity with every geocoding result of the owning task. For each address it
 * collects longitude, latitude and a text label, packs these index-aligned arrays into the intent
 * extras with the query text and a first selection of 0, and launches the map for a result through
 * the parent activity. A failure to start the activity is ignored, and the dialog is dismissed
 * either way.
 */
package com.obvovik.visualizations;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.obvovik.add.AddLocationMapActivity;

class LocationAddListener implements DialogInterface.OnClickListener {

	private final QueryBuilderActivity.GeocodeTask owner;

	LocationAddListener(QueryBuilderActivity.GeocodeTask owner) {
		this.owner = owner;
	}

	public void onClick(DialogInterface dialog, int which) {
		Intent mapIntent = new Intent(owner.activity.getApplicationContext(),
				AddLocationMapActivity.class);
		Bundle bundle = new Bundle();
		double[] longitudes = new double[owner.addresses.size()];
		double[] latitudes = new double[owner.addresses.size()];
		String[] places = new String[owner.addresses.size()];
		StringBuffer stringBuffer = new StringBuffer();
		for (int i = 0; i < owner.addresses.size(); i++) {
			// One buffer is reused for every address, so it is emptied before each label.
			stringBuffer.setLength(0);
			longitudes[i] = owner.addresses.get(i).getLongitude();
			latitudes[i] = owner.addresses.get(i).getLatitude();
			// The largest index is itself a line, and -1 means none
			for (int j = 0; j <= owner.addresses.get(i)
					.getMaxAddressLineIndex(); j++) {
				stringBuffer.append(owner.addresses.get(i)
						.getAddressLine(j) + ", ");
			}

			// Labels read "line0, line1, Town, Region (Country)", or "line0, Town (Country)"
			// without an admin area; a null locality or country appears as the text "null".
			if (owner.addresses.get(i).getAdminArea() != null)
				stringBuffer.append(owner.addresses.get(i).getLocality()
						+ ", " + owner.addresses.get(i).getAdminArea() + " ("
						+ owner.addresses.get(i).getCountryName() + ")");
			else
				stringBuffer.append(owner.addresses.get(i).getLocality()
						+ " (" + owner.addresses.get(i).getCountryName()
						+ ")");
			places[i] = stringBuffer.toString();
		}

		bundle.putDoubleArray("longitude", longitudes);
		bundle.putDoubleArray("latitude", latitudes);
		bundle.putStringArray("places", places);
		bundle.putString("place", owner.activity.locationQuery);
		bundle.putInt("selected_item", 0);
		mapIntent.putExtras(bundle);
		try {
			// Started from parentActivity, so that activity's onActivityResult receives the result
			// under GEOQUERY_REQUEST.
			owner.activity.parentActivity.startActivityForResult(mapIntent, QueryBuilderActivity.GEOQUERY_REQUEST);
		} catch (Exception e) {
		}
		dialog.dismiss();
	}
}
