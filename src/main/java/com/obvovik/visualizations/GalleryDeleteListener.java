/*
 * Deletes the 'MW' value row stamped with the gallery's current timestamp, then either closes the
 * gallery or reloads it. When that was the only item, it also removes the 'MW' airs_sensors_used
 * rows strictly between startTime and endTime and finishes the activity; otherwise it empties the
 * activity's lists and starts a LoadTask from index 0. Any failure shows a toast, and the dialog
 * is dismissed in every case.
 */
package com.obvovik.visualizations;

import android.content.DialogInterface;

import com.obvovik.R;
import com.obvovik.helpers.ToastHelper;

class GalleryDeleteListener implements DialogInterface.OnClickListener {
	private final MediaGalleryActivity activity;

	GalleryDeleteListener(MediaGalleryActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		try {
			String query = "DELETE FROM airs_values WHERE timestamp='"
					+ String.valueOf(activity.timestamps.get(activity.index))
					+ "' AND Symbol='MW'";
			activity.database.execSQL(query);
			// The activity's cursor still holds the deleted row, so it is closed and dropped.
			if (activity.cursor != null) {
				activity.cursor.close();
				activity.cursor = null;
			}
			// The deleted item is still in timestamps, so a size of 1 means nothing remains.
			if (activity.timestamps.size() == 1) {
				query = "DELETE FROM airs_sensors_used WHERE Timestamp > "
						+ String.valueOf(activity.startTime)
						+ " AND Timestamp < " + String.valueOf(activity.endTime)
						+ " AND Symbol='MW'";
				activity.database.execSQL(query);
				activity.finish();
			} else {
				// The four lists are cleared together so they stay index-aligned while LoadTask
				// refills them.
				activity.firstLoad = true;
				activity.timestamps.clear();
				activity.timeLabels.clear();
				activity.filePaths.clear();
				activity.values.clear();
				activity.index = 0;
				activity.actionBar.setTitle(R.string.Please_wait);

				activity.new LoadTask().execute(new Long[] { Long.valueOf(activity.index) });
			}
		} catch (Exception e) {
			ToastHelper.showToast(activity.getApplicationContext(),
					activity.getString(R.string.DeleteMedia3));
		}
		dialog.dismiss();
	}
}
