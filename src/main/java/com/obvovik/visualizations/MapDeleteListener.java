/*
 * Deletes the 'GI' and 'VI' value rows at the map's selected timestamp, then either closes the
 * screen or rebuilds its markers. When only one marker option existed, it also removes matching
 * airs_sensors_used rows strictly between startTime and endTime and finishes; otherwise it clears
 * the panel, titles, selection, map and marker lists and reloads through a new LoadMarkersTask for
 * the current symbol. Failures show a toast, and the dialog is dismissed in every case.
 */
package com.obvovik.visualizations;

import android.content.DialogInterface;

import com.obvovik.R;
import com.obvovik.helpers.ToastHelper;

class MapDeleteListener implements DialogInterface.OnClickListener {

	private final MapViewActivity2 activity;

	MapDeleteListener(MapViewActivity2 activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		try {
			String query = "DELETE FROM airs_values WHERE timestamp='"
					+ String.valueOf(activity.selectedTimestamp)
					+ "' AND (Symbol='GI' OR Symbol='VI')";
			activity.database.execSQL(query);
			// The open cursor still includes the deleted rows, so it is closed and dropped.
			if (activity.cursor != null) {
				activity.cursor.close();
				activity.cursor = null;
			}
			if (activity.markerOptions.size() == 1) {
				query = "DELETE FROM airs_sensors_used WHERE Timestamp > "
						+ String.valueOf(activity.startTime)
						+ " AND Timestamp < " + String.valueOf(activity.endTime)
						+ " AND (Symbol='GI' OR Symbol='VI')";
				activity.database.execSQL(query);
				activity.finish();
			} else {
				activity.mediaPanel.reset();
				activity.actionBar.setTitle("");
				activity.actionBar.setSubtitle("");
				activity.selectedTimestamp = -1;
				// The map and the three lists are cleared together so the reloaded lists stay
				// index-aligned with the markers.
				activity.map.clear();
				activity.markerOptions.clear();
				activity.markers.clear();
				activity.positions.clear();
				activity.loadTask = activity.new LoadMarkersTask();
				activity.loadTask.execute(new String[] { MapViewActivity2.symbol });
			}
		} catch (Exception e) {
			ToastHelper.showToast(activity.getApplicationContext(),
					activity.getString(R.string.DeleteMedia3));
		}
		dialog.dismiss();
	}

}
