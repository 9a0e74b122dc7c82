package com.bradatia.database;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.obvovik.R;
import com.obvovik.helpers.ToastHelper;

import java.io.File;

/**
 * Cloud sync: adds the rows newer than SyncTimestamp from the files in the cloud folder (see
 * AIRS_upload) to the app's database, stores the newest timestamp read as the new SyncTimestamp
 * and says how many values were added.
 */
public class AIRS_sync extends Activity {

    // Table, its columns, and the column holding its time (null: the table has none); AIRS_upload
    // writes the same tables
    static final String[][] TABLES = {
        {"airs_values", "Timestamp, Symbol, Value", "Timestamp"},
        {"airs_sensors_used", "Timestamp, Symbol", "Timestamp"},
        {"airs_dates", "Year, Month, Day, Types", null},
        {"airs_annotations", "Year, Month, Day, Annotation, created, modified", "created"},
        {"airs_audionotes", "Year, Month, Day, Annotation, created, modified", "created"}
    };

    private SharedPreferences prefs;
    private ProgressDialog progressDialog;

    // A file that is no database must not make SQLite's default handler delete it, or the app's
    // database attached to it.
    private static final DatabaseErrorHandler KEEP_FILES = new DatabaseErrorHandler() {
        @Override
        public void onCorruption(SQLiteDatabase dbObj) {
        }
    };

    /**
     * Adds the rows of the database file that are newer than since, and not yet in the database,
     * to the database's tables; tables the file lacks are skipped. newest (may be null) is raised
     * to the newest Timestamp of the file's values. Returns the number of values added.
     */
    public static int addRows(SQLiteDatabase database, File file, long since, long[] newest) {
        int added = 0;

        // The file is opened on its own connection, with the app's database attached to it.
        SQLiteDatabase source = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE, KEEP_FILES);
        try {
            source.execSQL("ATTACH DATABASE ? AS obvovik", new Object[]{database.getPath()});
            source.beginTransaction();
            try {
                for (String[] table : TABLES) {
                    Cursor cursor = source.rawQuery("SELECT name FROM main.sqlite_master WHERE type = 'table' AND name = ?", new String[]{table[0]});
                    boolean exists = cursor.getCount() > 0;
                    cursor.close();
                    if (!exists)
                        continue;

                    // Rows equal in every column to one already there are left out, so a file is
                    // added only once.
                    StringBuilder sql = new StringBuilder("INSERT INTO obvovik." + table[0] + " (" + table[1] + ") SELECT " + table[1] + " FROM main." + table[0] + " c WHERE ");
                    if (table[2] != null)
                        sql.append("c." + table[2] + " > ? AND ");
                    sql.append("NOT EXISTS (SELECT 1 FROM obvovik." + table[0] + " m WHERE ");
                    String[] columns = table[1].split(", ");
                    for (int index = 0; index < columns.length; index++)
                        sql.append((index > 0 ? " AND m." : "m.") + columns[index] + " IS c." + columns[index]);
                    sql.append(")");

                    SQLiteStatement statement = source.compileStatement(sql.toString());
                    if (table[2] != null)
                        statement.bindLong(1, since);
                    int rows = statement.executeUpdateDelete();
                    statement.close();

                    if (table[0].equals("airs_values")) {
                        added = rows;
                        if (newest != null) {
                            cursor = source.rawQuery("SELECT MAX(Timestamp) FROM main.airs_values", null);
                            if (cursor.moveToFirst() && !cursor.isNull(0) && cursor.getLong(0) > newest[0])
                                newest[0] = cursor.getLong(0);
                            cursor.close();
                        }
                    }
                }
                source.setTransactionSuccessful();
            } finally {
                source.endTransaction();
            }
        } finally {
            source.close();
        }
        return added;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("com.obvovik_preferences", Context.MODE_MULTI_PROCESS);
        progressDialog = ProgressDialog.show(this, getString(R.string.DB_sync_title), getString(R.string.Please_wait), true);
        new SyncTask().execute();
    }

    private class SyncTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            long since = prefs.getLong("SyncTimestamp", 0);
            long[] newest = {since};
            int added = 0;

            File[] files = AIRS_upload.cloudFolder(getApplicationContext()).listFiles();
            if (files == null)
                return 0;

            AirsDatabaseHelper dbHelper = AirsDatabaseHelper.getInstance(getApplicationContext());
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            for (File file : files) {
                try {
                    added += addRows(database, file, since, newest);
                } catch (Exception e) {
                    // Not a database of the app's tables, e.g. a file the cloud app is still writing
                    Log.e("OBVOVIK", "Cannot sync " + file + ": " + e);
                }
            }
            dbHelper.close();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("SyncTimestamp", newest[0]);
            editor.commit();
            return added;
        }

        @Override
        protected void onPostExecute(Integer added) {
            progressDialog.dismiss();
            ToastHelper.showToast(getApplicationContext(), getString(R.string.DB_values_added, added));
            finish();
        }
    }
}
