/*
 * Activity that lets the user pick an image and saves the folder containing it. The preference key
 * arrives as the launching intent's data string. onCreate stores that key, starts an image picker
 * with request code 100 and shows a prompt. onActivityResult looks up the chosen image's file
 * path, writes its parent directory under the key, then finishes. Any other request code, a
 * cancelled pick, a null URI or a path that cannot be read ends the activity without writing.
 */
package com.obvovik.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.obvovik.R;

import java.io.File;

/**
 *         Activity to show dialog to select additional folder path
 */
public class SelectCameraPathPreference extends Activity {

  private SharedPreferences preferences;
  private String            key;

  @Override protected void onActivityResult(int requestCode,
                                             int resultCode,
                                             Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only the picker launched from onCreate, and only a confirmed pick, go on to save a path.
    if ((requestCode != 100) || (resultCode != Activity.RESULT_OK)) {
      finish();
      return;
    }
    Uri selectedImageUri = data.getData();
    if (null != selectedImageUri) {

      String[] column = {MediaStore.Images.Media.DATA};
      // Asks the content provider for the image's file path through the MediaStore DATA column.
      Cursor cursor = getContentResolver().query(selectedImageUri, column, null, null, null);
      if (cursor != null) {
        // The path is read from the DATA column of the first row; no row or no column gives none.
        boolean hasRow = cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndex(column[0]);
        String selectedImagePath = (hasRow && columnIndex >= 0) ? cursor.getString(columnIndex) : null;
        cursor.close();

        // The toast repeats the selection prompt before leaving without saving.
        if (selectedImagePath == null) {
          Toast.makeText(getApplicationContext(), getString(R.string.Camera_path_select),
                  Toast.LENGTH_LONG).show();
          finish();
          return;
        }

        File photoFile = new File(selectedImagePath);
        // For "/sdcard/DCIM/Camera/IMG_1.jpg", the saved value is "/sdcard/DCIM/Camera".
        String selectedPath = photoFile.getParent();

        Editor editor = preferences.edit();
        // Uses the key and preferences set in onCreate, which runs before the result arrives.
        editor.putString(key, selectedPath);
        editor.commit();
      }
    }

    finish();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    preferences = getSharedPreferences("com.obvovik_preferences",
        Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);

    // Get value of key identifying preferences
    // slot in which image path should be stored
    key = getIntent().getDataString();
    Intent pickIntent = new Intent(Intent.ACTION_PICK);
    pickIntent.setType("image/*");
    // Request code 100 must match the check in onActivityResult.
    startActivityForResult(pickIntent, 100);

    Toast.makeText(getApplicationContext(), getString(R.string.Camera_path_select),
            Toast.LENGTH_LONG).show();
  }
}
