/*
 * On a what-1 message, fits the camera to the activity's collected bounds with 20 pixels of
 * padding. If that leaves the zoom closer than 17, it zooms out to 17, so a single point is not
 * shown at maximum zoom.
 */
package com.obvovik.add;

import android.os.Handler;
import android.os.Message;

class MapCameraHandler extends Handler {

	final AddLocationMapActivity activity;

	MapCameraHandler(AddLocationMapActivity aActivity) {
		super();
		activity = aActivity;
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what == 1) {
			activity.map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(
					activity.bounds.build(), 20));

			// limit the zoom level after fitting the bounds
			if (activity.map.getCameraPosition().zoom > 17) {
				activity.map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(17.0f));
			}

		}
	}

}
