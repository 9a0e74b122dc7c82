/*
 * Runs gallery UI updates on the handler's thread: message 5 shows activity.image at zoom 1 and
 * adjusts the street-view button, and message 6 calls showPhoto.
 */
package com.obvovik.visualizations;

import android.os.Handler;
import android.os.Message;
import android.view.View;

class GalleryHandler extends Handler {

	private final MediaGalleryActivity activity;

	GalleryHandler(MediaGalleryActivity activity) {
		super();
		this.activity = activity;
	}

	public void handleMessage(Message message) {
		switch (message.what) {
		case 5:
			activity.imageView.setImageBitmap(activity.image);
			activity.zoomScale = 1f;
			activity.applyZoom();
			// With controls shown but no visible map, the button keeps its current visibility; it
			// is shown only when a map exists and is visible.
			if (activity.controlsVisible) {
				if (!activity.noMap && activity.mapVisible)
					activity.streetViewButton.setVisibility(View.VISIBLE);
			} else
				activity.streetViewButton.setVisibility(View.INVISIBLE);
			break;
		case 6:
			activity.showPhoto();
			break;
		}
	}
}
