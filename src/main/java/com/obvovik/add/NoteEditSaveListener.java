package com.obvovik.add;

import android.content.DialogInterface;

/**
 * Replaces the selected note's text with the dialog text and sets its modified time. The row is
 * found by the activity's day and the note's created time; the list is then reloaded.
 */
class NoteEditSaveListener implements DialogInterface.OnClickListener {

	final AddNoteActivity activity;

	NoteEditSaveListener(AddNoteActivity aActivity) {
		activity = aActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		// A failed update is ignored; the list is reloaded either way.
		try {

			String sqlString = "UPDATE airs_annotations SET Annotation = ?, modified = ? WHERE Year = ? AND Month = ? AND Day = ? AND created = ?";
			activity.database.execSQL(sqlString, new Object[] {
					activity.textInput.getText().toString(),
					System.currentTimeMillis(), activity.year, activity.month,
					activity.day, activity.createdTimes.get(activity.selectedIndex) });

		} catch (Exception ex) {
		}

		activity.loadAnnotations();
		dialog.dismiss();
	}

}
