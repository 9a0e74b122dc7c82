package com.obvovik.add;

import android.content.DialogInterface;

/**
 * Deletes the label row whose id is at selectedPosition, then reloads all labels in a
 * LoadLabelsTask.
 */
class LabelDeleteListener implements DialogInterface.OnClickListener {

	final AddLocationLabelActivity activity;

	LabelDeleteListener(AddLocationLabelActivity aActivity) {
		activity = aActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		String sqlString = "DELETE FROM airs_location_labels WHERE ID='"
				+ String.valueOf(activity.labelIds.get(activity.selectedPosition))
				+ "'";
		activity.database.execSQL(sqlString);
		activity.new LoadLabelsTask().execute(new Long[] { Long.valueOf(0L) });

		dialog.dismiss();

	}

}
