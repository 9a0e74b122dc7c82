package com.obvovik.add;

import android.content.DialogInterface;

/**
 * Deletes the mood background row whose id is at deletePosition, then reloads the list in a
 * LoadMoodsTask.
 */
class MoodDeleteListener implements DialogInterface.OnClickListener {

	final AddMoodBackgroundActivity activity;

	MoodDeleteListener(AddMoodBackgroundActivity aActivity) {
		activity = aActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		String sqlString = "DELETE FROM airs_mood_backgrounds WHERE ID='"
				+ String.valueOf(activity.ids.get(activity.deletePosition))
				+ "'";
		activity.database.execSQL(sqlString);
		activity.new LoadMoodsTask().execute(new Long[] { Long.valueOf(0L) });

		dialog.dismiss();
	}

}
