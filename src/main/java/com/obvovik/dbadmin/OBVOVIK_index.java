package com.obvovik.dbadmin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;

import com.bradatia.database.AirsDatabaseHelper;
import com.obvovik.R;

/**
 * Started by the main screen when the database has no time_index: builds it on the values'
 * Timestamp off the main thread while a progress dialog shows, then closes.
 */
public class OBVOVIK_index extends Activity {

    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = ProgressDialog.show(this, getString(R.string.DB_index_title), getString(R.string.Please_wait), true);
        new IndexTask().execute();
    }

    private class IndexTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            AirsDatabaseHelper dbHelper = AirsDatabaseHelper.getInstance(getApplicationContext());
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            database.execSQL("CREATE INDEX IF NOT EXISTS time_index ON airs_values (Timestamp)");
            dbHelper.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            finish();
        }
    }
}
