/*
 * Stores the edit dialog's text as the label at editPosition, shows it in the current entry,
 * colors its confirm button and sets editing on that entry.
 */
package com.obvovik.add;

import android.content.DialogInterface;

import java.util.Locale;

class MoodSaveListener implements DialogInterface.OnClickListener {

	final AddMoodBackgroundActivity activity;

	MoodSaveListener(AddMoodBackgroundActivity aActivity) {
		activity = aActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		// Lower-casing uses the device's default locale, so "Happy" becomes "happy", and the
		// result can differ between locales.
		activity.labels.set(activity.editPosition, activity.editText.getText()
				.toString().toLowerCase(Locale.getDefault()));
		activity.currentEntry.labelText.setText(activity.labels
				.get(activity.editPosition));
		activity.currentEntry.confirmButton
				.setBackgroundColor(activity.entryBackgroundColor);
		activity.currentEntry.editing = true;

	}

}
