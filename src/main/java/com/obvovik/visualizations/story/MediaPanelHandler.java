/*
 * Turns handler messages into fragment calls: what 1 marks a hide as pending and hides, and what 2
 * shows the fragment at its stored timestamp with the bundle's "hiding" flag.
 */
package com.obvovik.visualizations.story;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

class MediaPanelHandler extends Handler {
	final MediaPanelFragment fragment;
	MediaPanelHandler(MediaPanelFragment fragment){
		this.fragment = fragment;
	}
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1: {
			fragment.hidePending = true;
			fragment.hide();
			break;
		} case 2: {
			Bundle bundle = msg.getData();
			fragment.show(fragment.timestamp, bundle.getBoolean("hiding"));
			break;
		}	
		}
	}
}
