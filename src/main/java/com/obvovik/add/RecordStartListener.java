/*
 * Starts a recording when none is running. The file is named after the current time in
 * milliseconds plus ".3gp" and placed in the app's external files directory. The recorder is set
 * to the microphone, 3GPP output and AMR narrowband encoding.
 */
package com.obvovik.add;

import android.media.MediaRecorder;
import android.view.View;

import java.io.File;

class RecordStartListener implements View.OnClickListener {

	final AddAudioActivity activity;

	RecordStartListener(AddAudioActivity aActivity) {
		activity = aActivity;
	}

	@Override
	public void onClick(View view) {

		if (activity.recording == false) {

			activity.fileName = Long.toString(System.currentTimeMillis());
			activity.fileName = activity.fileName + ".3gp";

			File sdCard = new File(activity.getExternalFilesDir(null)
					.getAbsolutePath());
			File file = new File(sdCard, activity.fileName);

			// MediaRecorder requires this order: source, then output format, then encoder and
			// output file, all before prepare.
			activity.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			activity.recorder
					.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			activity.recorder
					.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			activity.recorder.setOutputFile(file.getAbsolutePath());

			try {
				activity.recorder.prepare();
				activity.recorder.start();
				// recording is set only after start succeeds, so a failure leaves it false and
				// keeps the progress bar hidden.
				activity.recording = true;
				activity.progressBar.setVisibility(View.VISIBLE);
			} catch (Exception ex) {
			}

		}
	}

}
