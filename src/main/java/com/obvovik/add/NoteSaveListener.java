/*
 * Saves the add dialog's text as a new airs_annotations row for the activity's date, with created
 * and modified both set to the current time, and then reloads the list.
 */
package com.obvovik.add;

import android.content.DialogInterface;
import android.database.DatabaseUtils;

class NoteSaveListener implements DialogInterface.OnClickListener {

	final AddNoteActivity activity;

	NoteSaveListener(AddNoteActivity aActivity) {
		activity = aActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		// An empty list means the day has no notes yet, so the day is first added to airs_dates
		// with Types '2'.
		if (activity.annotations.isEmpty()) {
			String sqlString = "INSERT into airs_dates (Year, Month, Day, Types) VALUES ('"
					+ String.valueOf(activity.year)
					+ "','"
					+ String.valueOf(activity.month)
					+ "','"
					+ String.valueOf(activity.day)
					+ "','2')";
			activity.database.execSQL(sqlString);
		}

		try {

			// sqlEscapeString wraps the text in quotes and doubles the quotes inside it, so it's
			// becomes 'it''s'.
			String sqlString = "INSERT into airs_annotations (Year, Month, Day, Annotation, created, modified) VALUES ('"
					+ String.valueOf(activity.year)
					+ "','"
					+ String.valueOf(activity.month)
					+ "','"
					+ String.valueOf(activity.day)
					+ "',"
					+ DatabaseUtils.sqlEscapeString(activity.textInput
							.getText().toString())
					+ ",'"
					+ String.valueOf(System.currentTimeMillis())
					+ "','"
					+ String.valueOf(System.currentTimeMillis()) + "')";
			activity.database.execSQL(sqlString);

		} catch (Exception ex) {
		}

		// The reload runs even when the insert threw, because that exception is caught and ignored
		// above.
		activity.loadAnnotations();
		dialog.dismiss();
	}

}
