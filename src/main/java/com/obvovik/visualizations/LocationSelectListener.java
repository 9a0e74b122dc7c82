/*
 * Takes the address at the clicked position in the geocoding results, copies its latitude and
 * longitude into the query activity and opens the answer. Any exception, such as a position
 * outside the list, shows a toast instead, and the dialog is dismissed either way.
 */
package com.obvovik.visualizations;

import android.content.DialogInterface;

import com.obvovik.R;
import com.obvovik.helpers.ToastHelper;

class LocationSelectListener implements DialogInterface.OnClickListener {

	private final QueryBuilderActivity.GeocodeTask owner;

	LocationSelectListener(QueryBuilderActivity.GeocodeTask owner) {
		this.owner = owner;
	}

	public void onClick(DialogInterface dialog, int which) {

		try {
			owner.activity.latitude = owner.addresses.get(which)
					.getLatitude();
			owner.activity.longitude = owner.addresses.get(which)
					.getLongitude();
			owner.activity.openAnswer();
		} catch (Exception e) {
			ToastHelper.showToast(owner.activity.getApplicationContext(),
					owner.activity.getString(R.string.LocationLabelsNothingFound));
		}
		dialog.dismiss();
	}
}
