package com.obvovik.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 *         Activity to delete additional camera image location paths
 */
public class DeleteCameraPathPreference extends Activity {

  private SharedPreferences preferences;
  private String            key;

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    preferences = getSharedPreferences("com.obvovik_preferences",
        Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);

    // Get key of the path to be deleted
    key = getIntent().getDataString();

    // Delete path key in preferences
    Editor editor = preferences.edit();
    // Storing null removes the key, so the path slot is deleted rather than left as an empty
    // string.
    editor.putString(key, null);
    editor.commit();

    // This activity shows nothing and only performs the delete.
    finish();
  }
}
