/*
 * Stops and releases a running recording, then stores it as an airs_audionotes row for the
 * activity's date. The row uses the file name as Annotation and the current time as created and
 * modified. The list is refreshed and the dialog dismissed whether or not a recording was running.
 */
package com.obvovik.add;

import android.content.DialogInterface;
import android.media.MediaRecorder;

class RecordStopListener implements DialogInterface.OnClickListener {

	final AddAudioActivity activity;

	RecordStopListener(AddAudioActivity aActivity) {
		activity = aActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		if (activity.recording == true) {
			activity.recorder.stop();
			activity.recorder.release();
			// A released recorder cannot record again, so the next recording gets a new one.
			activity.recorder = new MediaRecorder();
			activity.recording = false;

			// An empty list means the day has no audio notes yet, so the day is first added to
			// airs_dates with Types '2'.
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

				String sqlString = "INSERT into airs_audionotes (Year, Month, Day, Annotation, created, modified) VALUES ('"
						+ String.valueOf(activity.year)
						+ "','"
						+ String.valueOf(activity.month)
						+ "','"
						+ String.valueOf(activity.day)
						+ "','"
						+ activity.fileName
						+ "','"
						+ String.valueOf(System.currentTimeMillis())
						+ "','"
						+ String.valueOf(System.currentTimeMillis()) + "')";
				activity.database.execSQL(sqlString);
			} catch (Exception ex) {
			}
		}

		// The refresh runs on every click, so the list picks up the new row when one was inserted.
		activity.refreshAnnotations();
		dialog.dismiss();

	}

}
