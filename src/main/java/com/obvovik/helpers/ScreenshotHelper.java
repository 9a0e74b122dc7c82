/*
 * Saves a bitmap as a PNG in a snapshots folder under the app cache, then opens a chooser to share
 * it through a FileProvider content URI. shareBitmap takes a ready bitmap, shareView copies a
 * view's drawing cache, and shareViewWithOverlay also combines the capture with a second bitmap.
 * Each method first points the shared snapshotDir field at the folder and empties it, so earlier
 * snapshots are deleted. Exceptions inside each method's try block are only logged.
 */
package com.obvovik.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;

import androidx.core.content.FileProvider;

import com.obvovik.R;

import java.io.File;
import java.io.FileOutputStream;

public class ScreenshotHelper {

    /**
     * clearSnapshotDir reads this field, so each share method sets it before calling that method.
     */
    static private File snapshotDir;

    /**
     * Deletes every entry, including the .nomedia marker. list() returns null for a missing or
     * unreadable folder, which makes this a no-op. Delete results are ignored, and non-empty
     * subfolders stay.
     */
    private static void clearSnapshotDir() {
        String list[] = snapshotDir.list();

        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                new File(snapshotDir, list[i]).delete();
            }
        }
    }

    @SuppressLint("NewApi")
    public static void shareBitmap(Context context, Bitmap bitmap) {

        String filename = String.valueOf(System.currentTimeMillis()) + ".png";

        try {
            snapshotDir = new File(context.getCacheDir().getAbsolutePath() + "/snapshots");

            if (!snapshotDir.exists())
                snapshotDir.mkdirs();

            clearSnapshotDir();

            // The empty .nomedia file tells the media scanner to skip this folder, and it must be
            // recreated because clearSnapshotDir has just removed it.
            new File(snapshotDir, ".nomedia").createNewFile();

            File snapshot = new File(snapshotDir, filename);
            snapshot.delete();

            // The stream is closed also when compressing or flushing fails.
            try (FileOutputStream outputStream = new FileOutputStream(snapshot)) {
                // PNG is lossless, so the quality value of 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

                outputStream.flush();
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/png");
            // The authority must match a FileProvider the app declares, and that provider must
            // expose this cache path; otherwise getUriForFile throws and the share only logs the
            // error.
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.obvovik.fileProvider", snapshot));
            // Lets the app chosen in the chooser read the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.ShareChooser)));
        } catch (Exception e) {
            Log.e("Obvovik", "Something went wrong with the snapshot feature: " + e.toString());
        }
    }

    public static void shareView(Context context, View view) {

        String filename = String.valueOf(System.currentTimeMillis()) + ".png";

        // The drawing cache is only built while it is enabled, so it stays on just long enough to
        // copy it.
        view.setDrawingCacheEnabled(true);
        view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        // The drawing cache is a bitmap, we need to copy it to stop it from disappearing.
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);

        try {
            snapshotDir = new File(context.getCacheDir().getAbsolutePath() + "/snapshots");

            if (!snapshotDir.exists())
                snapshotDir.mkdirs();

            clearSnapshotDir();

            new File(snapshotDir, ".nomedia").createNewFile();

            File snapshot = new File(snapshotDir, filename);
            snapshot.delete();

            try (FileOutputStream outputStream = new FileOutputStream(snapshot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

                outputStream.flush();
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/png");
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.obvovik.fileProvider", snapshot));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.ShareChooser)));
        } catch (Exception e) {
            Log.e("Obvovik", "Something went wrong with the snapshot feature: " + e.toString());
        }
    }

    @SuppressLint("NewApi")
    public static void shareViewWithOverlay(Context context, View view, Bitmap overlay, int yOffset, boolean overlayOnTop) {

        String filename = String.valueOf(System.currentTimeMillis()) + ".png";

        try {
            view.setDrawingCacheEnabled(true);
            view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

            Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
            view.setDrawingCacheEnabled(false);

            // With overlayOnTop false, overlay is drawn at x 0, y yOffset over the capture, and
            // the capture is saved. With true, the capture is drawn at that offset into overlay,
            // which is saved. In that case overlay must be mutable for Canvas, and its size sets
            // the image size.
            if (!overlayOnTop)
                new Canvas(bitmap).drawBitmap(overlay, 0, yOffset, null);
            else
                new Canvas(overlay).drawBitmap(bitmap, 0, yOffset, null);

            snapshotDir = new File(context.getCacheDir().getAbsolutePath() + "/snapshots");

            if (!snapshotDir.exists())
                snapshotDir.mkdirs();

            clearSnapshotDir();

            new File(snapshotDir, ".nomedia").createNewFile();

            File snapshot = new File(snapshotDir, filename);
            snapshot.delete();

            try (FileOutputStream outputStream = new FileOutputStream(snapshot)) {
                // Saves whichever bitmap received the drawing in the branch above.
                if (!overlayOnTop)
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                else
                    overlay.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

                outputStream.flush();
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/png");
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.obvovik.fileProvider", snapshot));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.ShareChooser)));
        } catch (Exception e) {
            Log.e("Obvovik", "Something went wrong with the snapshot feature: " + e.toString());
        }
    }
}
