/*
 * Handles two messages for the daydream screen. Message 0 decodes the photo at the "hint" path,
 * sized to the image view, and shows it; if no image has been shown yet, the view gets a fallback
 * drawable instead. Message 1 picks a random item index, shows it and reposts itself after
 * switchInterval, so it keeps cycling until the message is removed.
 */
package com.obvovik.visualizations;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.obvovik.R;

class ObvovikDreamHandler extends Handler {
	private final ObvovikDreams daydream;

	ObvovikDreamHandler(ObvovikDreams daydream) {
		super();
		this.daydream = daydream;
	}

	public void handleMessage(Message message) {

		Bundle data = message.getData();
		switch (message.what) {
		case 0:
			String path = data.getString("hint");
			if (path != null) {
				daydream.currentBitmap = CameraFigureLoader
						.decodeScaledBitmap(path,
								daydream.imageView.getWidth(),
								daydream.imageView.getHeight());
				if (daydream.currentBitmap != null) {
					daydream.imageView.setImageBitmap(daydream.currentBitmap);
					daydream.imageView
							.setVisibility(View.VISIBLE);
					daydream.imageView
							.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					daydream.imageView.forceLayout();
					daydream.imageShown = true;
				}
			}
			// imageShown stays true once set, so a later failed decode keeps the earlier picture
			// rather than the fallback.
			if (!daydream.imageShown) {
				daydream.imageView
						.setVisibility(View.VISIBLE);
				daydream.imageView.setImageResource(R.drawable.no_location_vertical);
				daydream.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				daydream.imageView.forceLayout();
			}
			break;
		case 1:
			// nextInt needs itemCount above zero; an item count of 0 throws
			// IllegalArgumentException.
			daydream.currentIndex = daydream.random.nextInt(daydream.itemCount);
			daydream.showCurrent();
			daydream.handler.sendMessageDelayed(
					daydream.handler.obtainMessage(1), daydream.switchInterval);
			break;
		}
	}
}
