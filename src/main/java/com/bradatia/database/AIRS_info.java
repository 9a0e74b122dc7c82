/*
 * Shows a dialog of statistics about the OBVOVIK database: the file size, the number of distinct
 * recorded days, the first value's time and the number of values. onCreate applies the theme from
 * preferences, binds the four text views and opens the shared helper's readable database; a
 * StatsLoader thread then computes the figures. The thread writes dbSize, dateCount, firstTime and
 * valueCount on the activity and sends handler messages 3, 2, 4 and then 1 or 5, setting each
 * field before its message is sent. The back key or the OK button closes the dialog.
 */
package com.bradatia.database;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvovik.R;

import java.io.File;

public class AIRS_info extends Activity implements View.OnClickListener{

    TextView dbSizeView, dateCountView, firstTimeView, valueCountView;
    private AirsDatabaseHelper dbHelper;
    private SQLiteDatabase database;
    private SharedPreferences prefs;

    /**
     * The loader thread reports each stage only through numbered messages sent to this handler,
     * which is constructed with this activity.
     */
    final private Handler handler = new InfoHandler(this);

    
    String firstTime;
    long dbSize;
    long valueCount;
    long dateCount;
    
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }        

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        
        prefs = getSharedPreferences("com.obvovik_preferences", MODE_MULTI_PROCESS);
        // setTheme is called before setContentView so the chosen dialog theme applies to the
        // inflated layout.
        setTheme(prefs.getBoolean("Obvovik:Theme", false) ? R.style.DarkDialogTheme : R.style.LightDialogTheme);
    	
    	setContentView(R.layout.db_info);

        dbSizeView = (TextView) findViewById( R.id.db_info_text1_value );
        dateCountView = (TextView) findViewById( R.id.db_info_text2_value );
        firstTimeView = (TextView) findViewById( R.id.db_info_text3_value );
        valueCountView = (TextView) findViewById( R.id.db_info_text4_value );

        Button btn;
        btn = (Button) findViewById( R.id.db_info_OK );
        btn.setOnClickListener(this);
    
        dbHelper = AirsDatabaseHelper.getInstance(getApplicationContext());
        database = dbHelper.getReadableDatabase();
        // The constructor starts its own thread, so creating the object is enough to begin
        // loading.
        new StatsLoader();
    }

    private class StatsLoader implements Runnable {
    	Cursor dbCursor;
    	
        StatsLoader() {
            new Thread( this ).start();
        }

		@Override
		public void run() {
			
	        try {
                final File OBVOVIK;
                // This uses the same preference key and default as the copy service, so the
                // reported size is that of the file the service writes.
                if (prefs.getBoolean("Obvovik:DB_storage", true))
                {OBVOVIK = getDatabasePath("OBVOVIK");}
                else
                {OBVOVIK = new File(getFilesDir().getAbsolutePath() + "/OBVOVIK");}               dbSize = OBVOVIK.length();
	        	handler.sendMessage( handler.obtainMessage(3) );

	        	String queryString = new String( "SELECT Day, Month, Year from 'airs_dates' WHERE Year>0 ORDER BY Year ASC LIMIT 10" );
		
	            dbCursor = database.rawQuery( queryString, null );
	            int column = dbCursor.getColumnIndex("Year");
	            dbCursor.moveToFirst();
	            // If no row has Year>0, moveToFirst fails and this read throws, which the catch
	            // turns into message 5.
	            int minYear = dbCursor.getInt(column);
	            dbCursor.close();        

	        	queryString = new String( "SELECT Day, Month, Year from 'airs_dates' WHERE Year<9000 ORDER BY Year DESC LIMIT 100"  );
			
	            dbCursor = database.rawQuery( queryString, null );
	            column = dbCursor.getColumnIndex("Year");
	            dbCursor.moveToFirst();
	            int maxYear = dbCursor.getInt(column);
	            
	            dbCursor.close();        

                dateCount = 0;
	        	// Counts distinct days month by month. For example, with minYear 2019 and maxYear
	        	// 2020 this issues 24 queries and adds each result's row count.
	        	for(int year=minYear;year<=maxYear;++year)
	    		{
	    			for(int month=1;month<=12;++month)
	    			{
	    				queryString = new String( "SELECT DISTINCT Day from 'airs_dates' WHERE Year=" + String.valueOf(year) + " AND Month=" + String.valueOf(month) );
	    				dbCursor = database.rawQuery( queryString, null );
	    				if(dbCursor != null)
	    					{dateCount = dateCount + dbCursor.getCount();}
	                    dbCursor.close();        
	    			}
	    		}
	    	
	            handler.sendMessage( handler.obtainMessage(2) );

                valueCount = 0;
                long prevTime = 0;
	            boolean first = true;
	            for(;;)
	            {
	                // Pages through values in batches of up to 10000 rows, selecting only
	                // timestamps above the last one seen, so each batch picks up where the
	                // previous one ended.
	                queryString = new String("SELECT Timestamp from 'airs_values' WHERE "+"Timestamp>"+String.valueOf(prevTime)+" LIMIT 10000"  );
	                dbCursor = database.rawQuery( queryString, null );
	                if(dbCursor != null)
	                {
                        column = dbCursor.getColumnIndex("Timestamp");
                        if(first)
                        {
                            first = false;
                            dbCursor.moveToFirst();

                            // The first batch's first timestamp becomes firstTime; on an empty
                            // table this read throws and message 5 is sent.
                            prevTime = dbCursor.getLong(column);
                            Time time = new Time();
                            time.set(prevTime);
                            firstTime = time.format(getString(R.string.TimeFormat4));

                            handler.sendMessage( handler.obtainMessage(4) );
                        }
	                    if(dbCursor.moveToLast())
                            {prevTime = dbCursor.getLong(column);}
	                    valueCount = valueCount + dbCursor.getCount();
	                    dbCursor.close();        
	                    // an empty batch means all values have been counted
	                    if(dbCursor.getCount() == 0)
	                        {dbCursor = null;}
	                }
	                     	
	            	if(dbCursor==null)
	            		{break;}
	            }
	        
	    		// Message 1 reports a non-zero value count; otherwise 5 is sent, the same code
	    		// used when any step throws.
	    		if(valueCount != 0)
	    			{ handler.sendMessage( handler.obtainMessage(1) ); }
	    		else
	    			{ handler.sendMessage( handler.obtainMessage(5) ); }
	        } catch (Exception e) {
	    		handler.sendMessage( handler.obtainMessage(5) );
	        }
		}
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event is consumed by returning true; only the release of the back key closes
        // the dialog.
        if ((event.getAction()==KeyEvent.ACTION_UP)&&(event.getKeyCode() == KeyEvent.KEYCODE_BACK)) 
        {
    		finish();
        }
        return true;
    }
    
	@Override
	public void onClick(View v) {
		finish();
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public synchronized void onPause() {
       super.onPause();
    }

    @Override
    public void onStop() {
       super.onStop();
    }
    
}
