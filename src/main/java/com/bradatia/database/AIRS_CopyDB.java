/*
 * Runs as a foreground service that copies the AIRS database file, found through the context held
 * in OBVOVIK.airsContext, into this app's OBVOVIK file. onStartCommand builds an ongoing
 * notification, enters the foreground and hands the copy to a CopyTask on a background thread. The
 * task writes the file in chunks of at most 1,000,000 bytes. It then records the copied_AIRS flag
 * on success and stops the service whether or not the copy worked.
 */
package com.bradatia.database;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.obvovik.R;
import com.obvovik.OBVOVIK;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

@TargetApi(Build.VERSION_CODES.N)
public class AIRS_CopyDB extends Service {

    private Notification notification;
    private Context obvovikContext;
    private Context airsContext;


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can start this service but cannot bind to it.
        return null;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Both contexts are read here, before the task starts, because doInBackground uses them
        // from its own thread.
        airsContext = OBVOVIK.airsContext;
        obvovikContext = this.getApplicationContext();

        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.notification_icon);
        builder.setContentTitle(getString(R.string.Copy_recordings));
        builder.setContentText(getString(R.string.Copy_status));
        builder.setWhen(System.currentTimeMillis());
        builder.setCategory(Notification.CATEGORY_SERVICE);
        builder.setOngoing(true);
        builder.setShowWhen(true);
        // Channel Id required by Android 8.0 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(getString(R.string.Channel_recording));
        }
        notification = builder.build();

        //Run in foreground so as not to be killed during copying database
        startForeground(1, notification);

        // Each start command launches a new copy task; doInBackground never reads the argument
        // passed.
        new CopyTask().execute(0L);

        // Return START_STICKY so the system restarts the service if it gets killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onLowMemory() {
    }


    private class CopyTask extends AsyncTask<Long, Long, Long> {

        private SharedPreferences prefs;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Long doInBackground(Long... params) {
            try {
                File obvovikFile;
                File AIRS;

                // This storage choice must match the one AIRS_info uses to locate the OBVOVIK
                // file, or the copy lands where the statistics screen does not look.
                prefs = obvovikContext.getSharedPreferences("com.obvovik_preferences", Context.MODE_MULTI_PROCESS);
                // Defaults to true, which uses the databases directory. Otherwise the copy goes to
                // a file named OBVOVIK in internal files.
                if (prefs.getBoolean("Obvovik:DB_storage", true)) {
                    obvovikFile = obvovikContext.getDatabasePath("OBVOVIK");
                } else {
                    obvovikFile = new File(obvovikContext.getFilesDir().getAbsolutePath() + "/OBVOVIK");
                }

                AIRS = airsContext.getDatabasePath("AIRS");

                Log.e("OBVOVIK", "Obvovik path : " + obvovikFile.toString());
                Log.e("OBVOVIK", "AIRS path : " + AIRS.toString());

                // When AIRS does not exist nothing is copied, yet the method still returns 0, so
                // the copied flag is set anyway.
                if (AIRS.exists()) {
                    // Opening the output truncates any existing OBVOVIK file before copying.
                    FileOutputStream fos = new FileOutputStream(obvovikFile);
                    FileInputStream fis = new FileInputStream(AIRS);

                    long toReadTotal, toReadBatch, toSkip = 0;
                    FileChannel dst = fos.getChannel();
                    FileChannel src = fis.getChannel();
                    final int theLimit = 1000000; // 1MB limit.

                    // Each pass writes toReadBatch bytes at offset toSkip in the destination,
                    // while the source channel reads from its own advancing position. For example,
                    // a 2,500,000-byte file is copied in batches of 1,000,000, 1,000,000 and
                    // 500,000 bytes at offsets 0, 1,000,000 and 2,000,000.
                    for (toReadTotal = src.size(); toReadTotal > 0; toReadTotal -= toReadBatch, toSkip += toReadBatch) {
                        if (toReadTotal < theLimit) {
                            toReadBatch = toReadTotal;
                        } else {
                            toReadBatch = theLimit;
                        }
                        dst.transferFrom(src, toSkip, toReadBatch);
                    }

                    src.close();
                    dst.close();
                    fis.close();
                    fos.close();
                }
            } catch (Exception e) {
                // Any exception returns -1, so onPostExecute leaves the copied flag unset.
                return -1L;
            }
            return 0L;
        }

        @Override
        protected void onPostExecute(Long result) {
            // This runs on the main thread after doInBackground. Only a 0 result records the copy,
            // but stopSelf runs for every result, so the foreground service always ends.
            if (result == 0L) {
                prefs = getSharedPreferences("com.obvovik_preferences", Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("OBVOVIK::copied_AIRS", true);
                editor.commit();
            }

            stopSelf();
        }

    }

}
