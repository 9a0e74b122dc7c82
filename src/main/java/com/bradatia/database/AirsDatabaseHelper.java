package com.bradatia.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * Opens the app's database OBVOVIK and creates the tables the screens read. Each call of
 * getInstance gives a new helper, since every screen closes its own helper when it ends.
 */
public class AirsDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "OBVOVIK";
    private static final int DATABASE_VERSION = 1;

    private static final String[] TABLES = {
        "CREATE TABLE IF NOT EXISTS airs_values (Timestamp BIGINT, Symbol CHAR(2), Value TEXT);",
        "CREATE TABLE IF NOT EXISTS airs_sensors_used (Timestamp BIGINT, Symbol CHAR(2));",
        "CREATE TABLE IF NOT EXISTS airs_dates (Year INT, Month INT, Day INT, Types INT);",
        "CREATE TABLE IF NOT EXISTS airs_annotations (Year INT, Month INT, Day INT, Annotation TEXT, created BIGINT, modified BIGINT);",
        "CREATE TABLE IF NOT EXISTS airs_audionotes (Year INT, Month INT, Day INT, Annotation TEXT, created BIGINT, modified BIGINT);",
        "CREATE TABLE IF NOT EXISTS airs_mood_backgrounds (ID BIGINT, Label TEXT, Image TEXT);",
        "CREATE TABLE IF NOT EXISTS airs_location_labels (ID BIGINT, Type INT, SensorInfo TEXT, Label TEXT, Image TEXT, Latitude TEXT, Longitude TEXT, Radius INT);"
    };

    // With "Obvovik:DB_storage" off the database is the file OBVOVIK in internal files, where the
    // copy service writes it; the main screen deletes the one in the databases folder then.
    private AirsDatabaseHelper(Context context) {
        super(context, context.getSharedPreferences("com.obvovik_preferences", Context.MODE_MULTI_PROCESS)
                .getBoolean("Obvovik:DB_storage", true) ? DATABASE_NAME
                : new File(context.getFilesDir(), DATABASE_NAME).getPath(), null, DATABASE_VERSION);
    }

    public static AirsDatabaseHelper getInstance(Context context) {
        return new AirsDatabaseHelper(context.getApplicationContext());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        if (!db.isReadOnly())
            createTables(db);
    }

    private void createTables(SQLiteDatabase db) {
        for (String table : TABLES)
            db.execSQL(table);
    }

    // A database copied from the recording app or another device keeps its own user_version.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
