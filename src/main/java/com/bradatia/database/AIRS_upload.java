package com.bradatia.database;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

/**
 * Alarm target of the upload: at each alarm, the recordings made since the last upload are
 * written as a database file of the app's tables into the cloud folder, which a cloud app on the
 * phone can sync to other devices (AIRS_sync reads it there).
 */
public class AIRS_upload extends BroadcastReceiver {

    static File cloudFolder(Context context) {
        return new File(context.getExternalFilesDir(null), "cloud");
    }

    /**
     * Sets the repeating upload alarm every UploadFrequency minutes of the general settings, or
     * cancels it for "0".
     */
    public static void schedule(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.obvovik_preferences", Context.MODE_MULTI_PROCESS);
        long interval = Long.parseLong(prefs.getString("UploadFrequency", "0")) * 60000L;

        Intent uploadIntent = new Intent(context, AIRS_upload.class);
        PendingIntent intent = PendingIntent.getBroadcast(context, 0, uploadIntent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(intent);

        if (interval > 0)
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, intent);
    }

    // Re-reads the settings, e.g. after a template was loaded, and schedules again.
    public static void refresh(Context context) {
        schedule(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        new UploadTask(context.getApplicationContext(), goAsync()).execute();
    }

    private static class UploadTask extends AsyncTask<Void, Void, Void> {
        private final Context context;
        private final PendingResult pendingResult;

        UploadTask(Context context, PendingResult pendingResult) {
            this.context = context;
            this.pendingResult = pendingResult;
        }

        @Override
        protected Void doInBackground(Void... params) {
            SharedPreferences prefs = context.getSharedPreferences("com.obvovik_preferences", Context.MODE_MULTI_PROCESS);
            long since = prefs.getLong("UploadTimestamp", 0);
            long now = System.currentTimeMillis();

            File folder = cloudFolder(context);
            folder.mkdirs();
            File file = new File(folder, "OBVOVIK_" + now);

            AirsDatabaseHelper dbHelper = AirsDatabaseHelper.getInstance(context);
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            int rows = 0;
            try {
                database.execSQL("ATTACH DATABASE ? AS cloud", new Object[]{file.getAbsolutePath()});
                try {
                    // AIRS_sync's tables: name, columns, and the column holding the time (null: all
                    // its rows go into every file)
                    for (String[] table : AIRS_sync.TABLES) {
                        database.execSQL("CREATE TABLE cloud." + table[0] + " AS SELECT * FROM main." + table[0] + " WHERE 0");
                        SQLiteStatement statement;
                        if (table[2] == null)
                            statement = database.compileStatement("INSERT INTO cloud." + table[0] + " SELECT * FROM main." + table[0]);
                        else {
                            statement = database.compileStatement("INSERT INTO cloud." + table[0] + " SELECT * FROM main." + table[0] + " WHERE " + table[2] + " > ? AND " + table[2] + " <= ?");
                            statement.bindLong(1, since);
                            statement.bindLong(2, now);
                        }
                        int tableRows = statement.executeUpdateDelete();
                        statement.close();
                        if (table[2] != null)
                            rows += tableRows;
                    }
                } finally {
                    database.execSQL("DETACH DATABASE cloud");
                }

                // Nothing recorded since the last upload: no file
                if (rows == 0)
                    file.delete();

                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("UploadTimestamp", now);
                editor.commit();
            } catch (Exception e) {
                Log.e("OBVOVIK", "Upload failed: " + e);
                file.delete();
            }
            dbHelper.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            pendingResult.finish();
        }
    }
}
