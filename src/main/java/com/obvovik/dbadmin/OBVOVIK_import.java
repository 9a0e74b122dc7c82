/*
 * Opens the system document picker as soon as the activity is created, copies the picked document
 * into a cache file on a background task, and passes that file to AIRS_sync.addRows to merge its
 * rows into the app's database. A cancelled pick or a result without a URI finishes the activity
 * at once. When the task ends, the progress dialog is dismissed. A result of -1 shows the failure
 * toast; a count of zero or more stores the document URI and shows the count in a toast. RESULT_OK
 * is set after either outcome of the task.
 */
package com.obvovik.dbadmin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.bradatia.database.AIRS_sync;
import com.bradatia.database.AirsDatabaseHelper;
import com.obvovik.R;
import com.obvovik.helpers.ToastHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Import from the main screen's drawer: the user picks a database file with the app's tables
 * (such as one AIRS_upload writes, or another device's copy) and its rows are added to the app's
 * database. The file is kept in Obvovik:last_imported_file. The main screen redraws the month on
 * the result.
 */
public class OBVOVIK_import extends Activity {

    /**
     * Request code for the single document pick started in onCreate.
     */
    private static final int REQUEST_PICK = 1;

    private SharedPreferences prefs;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shared preferences opened in multi-process mode; they are written only after an import
        // that did not fail.
        prefs = getSharedPreferences("com.obvovik_preferences", Context.MODE_MULTI_PROCESS);

        // Any openable document of any MIME type can be picked; nothing is checked until the
        // background task copies and merges it.
        Intent pickIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
        pickIntent.setType("*/*");
        startActivityForResult(pickIntent, REQUEST_PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelling the picker, or a result without a URI, ends the activity without calling
        // setResult.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            finish();
            return;
        }

        // The last argument makes the dialog indeterminate; it stays up until onPostExecute
        // dismisses it.
        progressDialog = ProgressDialog.show(this, getString(R.string.DB_import_title), getString(R.string.Please_wait), true);
        new ImportTask(data.getData()).execute();
    }

    private class ImportTask extends AsyncTask<Void, Void, Integer> {
        private final Uri uri;

        ImportTask(Uri uri) {
            this.uri = uri;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // A picked document may be no file on disk, so it is copied to one first.
            File file = new File(getCacheDir(), "import");
            // The finally block closes this helper and deletes the cache copy, whether the copy or
            // the merge succeeds or throws.
            AirsDatabaseHelper dbHelper = AirsDatabaseHelper.getInstance(getApplicationContext());
            try {
                InputStream input = getContentResolver().openInputStream(uri);
                FileOutputStream output = new FileOutputStream(file);
                // The copy runs in 64 KiB chunks; read returns -1 at end of stream, and only the
                // bytes actually read are written.
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) != -1)
                    output.write(buffer, 0, read);
                input.close();
                output.close();

                SQLiteDatabase database = dbHelper.getWritableDatabase();
                // The int returned by addRows becomes the task result, which onPostExecute treats
                // as the number of values added.
                return AIRS_sync.addRows(database, file, 0, null);
            } catch (Exception e) {
                Log.e("OBVOVIK", "Import failed: " + e);
                // -1 stands for any failure here, such as an unopenable URI, a copy error or an
                // exception during the merge.
                return -1;
            } finally {
                dbHelper.close();
                file.delete();
            }
        }

        @Override
        protected void onPostExecute(Integer added) {
            progressDialog.dismiss();

            // A count of 0 still counts as success: the URI is saved and the toast reports zero
            // values.
            if (added < 0)
                ToastHelper.showToastRes(getApplicationContext(), R.string.DB_import_failed);
            else {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("Obvovik:last_imported_file", uri.toString());
                editor.commit();
                ToastHelper.showToast(getApplicationContext(), getString(R.string.DB_values_added, added));
            }

            // RESULT_OK is set after a failure as well as after a success.
            setResult(RESULT_OK);
            finish();
        }
    }
}
