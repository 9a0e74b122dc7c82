/*
 * Reads the paths of the photos whose files are found once, when attached to the window, and
 * leaves the display to ObvovikDreamHandler through messages. Message 1 is sent when dreaming
 * starts, if there is at least one photo. It is removed again when dreaming stops or the window
 * detaches. showCurrent sends message 0 with the path at currentIndex under 'hint', or with an
 * empty bundle when currentIndex is not below itemCount.
 */
package com.obvovik.visualizations;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.service.dreams.DreamService;
import android.widget.ImageView;

import com.bradatia.database.AirsDatabaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Screensaver showing the diary's camera photos ('MW' values) full screen, a random one every
 * switchInterval ms (OBVOVIK:dreamInterval of the dream settings).
 */
public class ObvovikDreams extends DreamService {

	ImageView imageView;
	Bitmap currentBitmap;
	boolean imageShown = false;
	int currentIndex = 0;
	Random random = new Random();
	int itemCount = 0;
	final ObvovikDreamHandler handler = new ObvovikDreamHandler(this);
	/**
	 * Milliseconds parsed from a string preference with default 10000 (ten seconds); a value that
	 * is not a number throws in onAttachedToWindow.
	 */
	long switchInterval;
	private List<String> paths = new ArrayList<String>();

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A non-interactive dream ends on touch instead of passing the touch to the view.
		setInteractive(false);
		setFullscreen(true);

		imageView = new ImageView(this);
		imageView.setBackgroundColor(Color.BLACK);
		setContentView(imageView);

		SharedPreferences prefs = getSharedPreferences("com.obvovik_preferences", Context.MODE_MULTI_PROCESS);
		switchInterval = Long.parseLong(prefs.getString("OBVOVIK:dreamInterval", "10000"));

		// The camera photos whose files are found
		CameraFigureLoader.loadDirectories(this);
		AirsDatabaseHelper dbHelper = AirsDatabaseHelper.getInstance(this);
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		// All camera photos of any date, oldest first; rows whose file is not found are skipped,
		// so itemCount can be lower than the row count.
		Cursor cursor = database.rawQuery("SELECT Value from 'airs_values' WHERE Symbol = 'MW' ORDER BY Timestamp ASC", null);
		paths.clear();
		while (cursor.moveToNext()) {
			File file = CameraFigureLoader.findCameraFigure(cursor.getString(0));
			if (file != null)
				paths.add(file.toString());
		}
		cursor.close();
		database.close();
		dbHelper.close();
		// itemCount equals paths.size() from here on; showCurrent compares currentIndex against
		// it.
		itemCount = paths.size();
	}

	@Override
	public void onDreamingStarted() {
		super.onDreamingStarted();
		// With no photo the placeholder is shown once and no message 1 is queued.
		if (itemCount > 0)
			handler.sendMessage(handler.obtainMessage(1));
		else
			showCurrent(); // placeholder
	}

	@Override
	public void onDreamingStopped() {
		// Removing message 1 stops the switching before super handles the stop.
		handler.removeMessages(1);
		super.onDreamingStopped();
	}

	@Override
	public void onDetachedFromWindow() {
		handler.removeMessages(1);
		super.onDetachedFromWindow();
	}

	/** Shows the photo at currentIndex, or the placeholder when there is none. */
	void showCurrent() {
		Message message = handler.obtainMessage(0);
		Bundle data = new Bundle();
		// With itemCount 0 the bundle carries no hint, which selects the placeholder.
		if (currentIndex < itemCount)
			data.putString("hint", paths.get(currentIndex));
		message.setData(data);
		handler.sendMessage(message);
	}
}
