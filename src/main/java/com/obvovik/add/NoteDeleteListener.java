package com.obvovik.add;

import android.content.DialogInterface;

/**
 * Deletes the selected note, found by the activity's day and the note's created time, then
 * reloads the list.
 */
class NoteDeleteListener implements DialogInterface.OnClickListener {

	final AddNoteActivity activity;

	NoteDeleteListener(AddNoteActivity aActivity) {
		activity = aActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		// A failed delete is ignored; the list is reloaded either way.
		try {

			String sqlString = "DELETE FROM airs_annotations WHERE Year = ? AND Month = ? AND Day = ? AND created = ?";
			activity.database.execSQL(sqlString, new Object[] { activity.year,
					activity.month, activity.day,
					activity.createdTimes.get(activity.selectedIndex) });

		} catch (Exception ex) {
		}

		activity.loadAnnotations();
		dialog.dismiss();
	}

}
