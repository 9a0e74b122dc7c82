/*
 * Applies the label dialog's text to the row being edited. For any type other than 0 and 1 the
 * text goes straight into labels at editPosition, appears in the row, and the row's confirm button
 * takes the unsaved color. For types 0 and 1 it is sent instead as a what-2 message holding the
 * row position and the input, so the activity's handler can start a geocode lookup for it.
 */
package com.obvovik.add;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;

class LabelSaveListener implements DialogInterface.OnClickListener {

	final AddLocationLabelActivity activity;

	LabelSaveListener(AddLocationLabelActivity aActivity) {
		activity = aActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		if (activity.currentHolder.typeSpinner.getSelectedItemPosition() != 1
				&& activity.currentHolder.typeSpinner.getSelectedItemPosition() != 0) {

			// Labels and the row text hold the text as typed; confirm doubles its quotes for SQL.
			activity.labels.set(activity.editPosition, activity.labelInput
					.getText().toString());

			activity.currentHolder.labelText.setText(activity.labels
					.get(activity.editPosition));
			activity.currentHolder.confirmButton
					.setBackgroundColor(activity.unsavedColor);
			activity.currentHolder.dirty = true;
		} else {

			// The lookup is only queued here; this listener does not change labels or coordinates
			// on that path.
			Message editMessage = activity.handler
					.obtainMessage(2);
			Bundle messageData = new Bundle();
			messageData.putInt("position", activity.currentHolder.position);
			messageData.putString("input", activity.labelInput.getText()
					.toString());
			editMessage.setData(messageData);
			activity.handler.sendMessage(editMessage);

		}

	}

}
