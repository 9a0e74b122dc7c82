/*
 * Deletes the selected audio note. It removes its airs_audionotes row, matched by file name, date
 * and created time, deletes the recording file of the same name from the app's external files
 * directory, and then refreshes the activity's list.
 */
package com.obvovik.add;

import android.content.DialogInterface;

import java.io.File;

class AudioDeleteListener implements DialogInterface.OnClickListener {

	final AddAudioActivity activity;

	AudioDeleteListener(AddAudioActivity aActivity) {
		activity = aActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("DELETE FROM airs_audionotes WHERE Annotation='");
		// Single quotes are doubled so the name stays inside the SQL string literal: a'b becomes
		// 'a''b'.
		sqlBuilder.append(activity.annotations.get(activity.selectedIndex)
				.replaceAll("'", "''"));
		sqlBuilder.append("' AND Year=").append(String.valueOf(activity.year));
		sqlBuilder.append(" AND Month=").append(String.valueOf(activity.month));
		sqlBuilder.append(" AND Day=").append(String.valueOf(activity.day));
		sqlBuilder.append(" AND created=").append(
				String.valueOf(activity.timestamps.get(activity.selectedIndex)));

		String sqlString = sqlBuilder.toString();
		activity.database.execSQL(sqlString);

		File sdCard = new File(activity.getExternalFilesDir(null)
				.getAbsolutePath());
		// Annotation holds the recording's file name, which RecordStartListener created in this
		// same directory.
		File file = new File(sdCard,
				activity.annotations.get(activity.selectedIndex));
		file.delete();

		// The refresh runs only after both the row and the file are gone, so the list matches the
		// database.
		activity.refreshAnnotations();
		dialog.dismiss();
	}

}
