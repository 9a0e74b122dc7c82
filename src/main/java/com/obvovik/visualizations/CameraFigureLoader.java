/*
 * Picks a random photo recorded in a given month and decodes it scaled and rotated for display.
 * initForMonth opens the database through the helper, reads the photo directories from preferences
 * and computes the month's start and end times. loadRandomFigure runs the month query on its first
 * call and then, on each call, picks a random row, parses a "camera:name" value, resolves the name
 * with findFigure and decodes it with decodeScaledBitmap. All state is static and shared by every
 * caller, so initForMonth must run before loadRandomFigure, and changing month goes through
 * reinitialize.
 */
package com.obvovik.visualizations;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Log;

import com.bradatia.database.AirsDatabaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;

public class CameraFigureLoader {

	/**
	 * Days per month in a non-leap year, indexed by month - 1; initForMonth adds one day for a
	 * leap-year February.
	 */
	private static final int[] daysInMonth = { 31, 28, 31, 30, 31, 30, 31, 31,
			30, 31, 30, 31 };

	/**
	 * The database, helper and cursor are released together by closeResources; a non-null cursor
	 * is what tells initForMonth that setup has already been done.
	 */
	private static SQLiteDatabase database = null;
	private static AirsDatabaseHelper dbHelper = null;
	private static Cursor cursor = null;
	static Random random;
	/**
	 * Month bounds in milliseconds set by initForMonth and used as the two ends of the query's
	 * BETWEEN.
	 */
	static long startMillis, endMillis;
	static GregorianCalendar calendar;
	static String query;
	static Context context;
	static int valueColumn, timestampColumn, count = 0;
	/**
	 * Search list filled by loadDirectories; entries can be null when a directory preference is
	 * unset.
	 */
	static List<String> directories = new ArrayList<String>();
	/**
	 * currentBitmap is the last decode result and previousBitmap the one before it, shifted on
	 * each camera row.
	 */
	static Bitmap currentBitmap = null;
	static Bitmap previousBitmap = null;
	/**
	 * Holds the name from the last camera row, set even when no file is found for it.
	 */
	static String currentPath = null;
	/**
	 * Only advances when a photo decodes successfully, so it stays at the last shown photo's row
	 * time.
	 */
	public static long lastTimestamp = 0;

	/**
	 * Returns null when the month has no rows, when the picked row is not a camera entry, when its
	 * file is missing or fails to decode, or on any exception; callers can simply call again for
	 * another random pick.
	 */
	public static Bitmap loadRandomFigure(int width, int height) {
		try {

			// The query runs once per cursor, and later calls reuse its rows until closeResources
			// clears the cursor.
			if (cursor == null) {
				query = new String(
						"SELECT Timestamp, Value from 'airs_values' WHERE Timestamp BETWEEN "
								+ String.valueOf(startMillis)
								+ " AND "
								+ String.valueOf(endMillis)
								+ " AND Symbol='MW'");
				cursor = database.rawQuery(query, null);
				if (cursor == null)
					return null;
				if (cursor.getCount() == 0)
					return null;
				// Column indexes are looked up once and reused on each later call with the same
				// cursor.
				valueColumn = cursor.getColumnIndex("Value");
				timestampColumn = cursor.getColumnIndex("Timestamp");
				if (valueColumn == -1)
					return null;
			}

			if (cursor == null)
				return null;
			count = cursor.getCount();
			if (count == 0)
				return null;

			// nextInt(count) yields 0 to count - 1, so with 5 rows any of positions 0 to 4 can be
			// chosen.
			int value = random.nextInt(count);
			if (value >= count)
				return null;

			cursor.moveToPosition(value);
			String input = cursor.getString(valueColumn);
			if (input != null) {
				// Only tokens[1] is used, so "camera:a:b" resolves "a"; a value with no colon has
				// no tokens[1], and the exception is caught below, giving null.
				String[] tokens = input.split(":");
				if (tokens[0] != null && tokens[0].trim().compareTo("camera") == 0
						&& tokens[1] != null) {
					String path = tokens[1].trim();
					File file = findFigure(path);
					currentPath = new String(path);
					if (file != null) {
						// The old photo moves to previousBitmap before replacement, whether the
						// new decode succeeds or the file is missing.
						previousBitmap = currentBitmap;
						currentBitmap = decodeScaledBitmap(file.toString(),
								width, height);
						if (currentBitmap != null)
							lastTimestamp = cursor.getLong(timestampColumn);
					} else {
						previousBitmap = currentBitmap;
						currentBitmap = null;
					}
					return currentBitmap;
				}
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}

	/**
	 * Decodes in two passes: the first reads only the size, the second decodes with a sample size
	 * chosen so the displayed image roughly fits width by height, then rotates it upright from its
	 * EXIF orientation.
	 */
	public static Bitmap decodeScaledBitmap(String path, int width, int height) {
		// Decode size only
		int orientation = ExifInterface.ORIENTATION_NORMAL;
		BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
		bmpOptions.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, no pixels are returned, only outWidth and outHeight; for an
		// unreadable file these are -1, no scaling is chosen, and the second decode returns null.
		BitmapFactory.decodeFile(path, bmpOptions);

		try {
			// Any failure to read EXIF data is swallowed and the image is treated as unrotated.
			ExifInterface exif = new ExifInterface(path.toString());
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
		} catch (Exception e) {
		}

		int imageWidth = bmpOptions.outWidth;
		int imageHeight = bmpOptions.outHeight;

		// A 90 or 270 degree image is displayed with its sides swapped, so the size compared with
		// the target is swapped too; 180 keeps width and height and needs no swap.
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
		case ExifInterface.ORIENTATION_ROTATE_270:
			imageWidth = bmpOptions.outHeight;
			imageHeight = bmpOptions.outWidth;
			break;
		default:
			break;
		}

		int scaleRatio = 1;

		// Example: a 4000x3000 image for a 1000x800 target gives round(4.0) = 4 and round(3.75) =
		// 4, so every fourth pixel is kept; images already inside the target keep ratio 1 and are
		// never enlarged.
		if (imageHeight > height || imageWidth > width) {
			scaleRatio = Math.max(Math.round(imageWidth
					/ (float) width), Math.round(imageHeight
					/ (float) height));
		}

		bmpOptions.inSampleSize = scaleRatio;
		bmpOptions.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, bmpOptions);
		if (bitmap != null) {
			// Rotation is applied after subsampling, so the matrix works on the smaller bitmap;
			// createBitmap with filtering returns a new rotated copy.
			Matrix m = new Matrix();
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				m.postRotate(90);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
						bitmap.getHeight(), m, true);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				m.postRotate(270);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
						bitmap.getHeight(), m, true);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				m.postRotate(180);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
						bitmap.getHeight(), m, true);
				break;
			case ExifInterface.ORIENTATION_NORMAL:
			default:
				break;
			}

		}
		return bitmap;
	}

	/**
	 * Closes cursor, database and helper in that order and nulls all three, so the next
	 * initForMonth reopens them; a repeated call finds all three null and does nothing.
	 */
	public static void closeResources() {
		if (cursor != null)
			cursor.close();
		if (database != null)
			database.close();
		if (dbHelper != null)
			dbHelper.close();
		cursor = null;
		database = null;
		dbHelper = null;
	}

	/**
	 * Rebuilds the search list from preferences; the order matters because findFigure returns the
	 * first directory holding the file.
	 */
	public static void loadDirectories(Context context) {

		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"com.obvovik_preferences",
				Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		directories.clear();
		if (sharedPreferences.getBoolean(
				"MediaWatcherHandler::CameraDefault", true)) {
			directories.add(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DCIM).toString()
					+ "/Camera");
		} else {
			directories.add(sharedPreferences.getString(
					"MediaWatcherHandler::CameraDirectory",
					Environment
							.getExternalStoragePublicDirectory(
									Environment.DIRECTORY_DCIM).toString()));

			directories.add(sharedPreferences.getString(
					"MediaWatcherHandler::CameraDirectory2", null));
			directories.add(sharedPreferences.getString(
					"MediaWatcherHandler::CameraDirectory3", null));
			directories.add(sharedPreferences.getString(
					"MediaWatcherHandler::CameraDirectory4", null));
			directories.add(sharedPreferences.getString(
					"MediaWatcherHandler::CameraDirectory5", null));
			directories.add(sharedPreferences.getString(
					"MediaWatcherHandler::CameraDirectory6", null));
			directories.add(sharedPreferences.getString(
					"MediaWatcherHandler::CameraDirectory7", null));
			directories.add(sharedPreferences.getString(
					"MediaWatcherHandler::CameraDirectory8", null));
			directories.add(sharedPreferences.getString(
					"MediaWatcherHandler::CameraDirectory9", null));
		}
	}

	/**
	 * month is 1-based; a value outside 1 to 12 makes daysInMonth[month - 1] throw.
	 */
	public static void initForMonth(Context context, int month, int year) {
		CameraFigureLoader.context = context;
		// Skipped while a cursor is open, so a call for another month keeps the old bounds;
		// reinitialize closes resources first to make the month change take effect.
		if (cursor == null) {
			dbHelper = AirsDatabaseHelper.getInstance(context);
			database = dbHelper.getWritableDatabase();
			loadDirectories(context);
			// GregorianCalendar months are 0-based, so month - 1 selects the 1st at local
			// midnight.
			calendar = new GregorianCalendar(year, month - 1, 1);
			startMillis = calendar.getTimeInMillis();
			// Example: month 3 gives startMillis + 31 * 86400000 ms, from local midnight on the
			// 1st. February of a leap year has its 29th day.
			endMillis = startMillis + (daysInMonth[month - 1]
					+ (month == 2 && calendar.isLeapYear(year) ? 1 : 0)) * 86400000L;
			// Seeded from the clock, so each setup gives a different sequence of picks.
			random = new Random(System.currentTimeMillis());
		}
	}

	/**
	 * Exact string match against the trimmed path. A trailing slash makes two otherwise equal
	 * paths differ. Unset (null) directories match nothing.
	 */
	synchronized public static boolean containsDirectory(String path) {
		for (int i = 0; i < directories.size(); i++) {
			String s = directories.get(i);
			if (s == null)
				continue;
			// Only the argument is trimmed; stored entries are compared as they are.
			String value = path.trim();
			// Each comparison is logged at error level together with both string lengths, so stray
			// whitespace shows up in the log.
			Log.e("OBVOVIK", "Check " + value + " (" + value.length()
					+ ") against: " + s + "(" + s.length() + ")");
			if (s.compareTo(value) == 0)
				return true;
		}
		return false;
	}

	/**
	 * Returns the first existing file in list order. For a null directory entry, new File(null,
	 * path) resolves path by itself.
	 */
	synchronized public static File findFigure(String path) {
		Log.e("OBVOVIK", "start figure search");
		for (int i = 0; i < directories.size(); i++) {
			// Each candidate path is logged before its existence check, in list order.
			File f = new File(directories.get(i), path);
			Log.e("OBVOVIK", String.valueOf(i) + ": figure search = "
					+ f.toString());
			if (f.exists())
				return f;
		}
		return null;
	}

	/**
	 * The photo file of an 'MW' value "camera:name", or null for other media and for a file that
	 * is not found.
	 */
	static File findCameraFigure(String value) {
		String[] parts = value.split(":");
		// "camera:" splits into a single part, since trailing empty strings are dropped, so it
		// returns null here.
		if (parts.length < 2 || parts[0].trim().compareTo("camera") != 0)
			return null;
		return findFigure(parts[1].trim());
	}

	/**
	 * Closing first clears the cursor, so initForMonth's guard passes and the next
	 * loadRandomFigure queries the new month.
	 */
	public static void reinitialize(Context context, int month, int year) {
		CameraFigureLoader.context = context;
		closeResources();
		initForMonth(context, month, year);
	}

}
