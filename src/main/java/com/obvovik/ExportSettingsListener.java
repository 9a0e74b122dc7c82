/*
 * Saves the app's shared preferences file as a named template. On a dialog click it finds the
 * preferences XML, makes sure the templates folder exists in external app storage, and copies the
 * file there under the name typed in the host's template field. Success and failure are both
 * reported by a toast, and the dialog is dismissed in every case.
 */
package com.obvovik;

import android.content.DialogInterface;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

class ExportSettingsListener implements DialogInterface.OnClickListener
{
    ExportSettingsListener(AIRS_settings host_p)
    {
        super();
        settings = host_p;
    }


    final AIRS_settings settings;


    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // The shared_prefs folder sits beside the files folder in the app data folder, so the
        // preferences XML is reached relative to it.
        File origin_o = new File (settings.getFilesDir(), "../shared_prefs/com.obvovik_preferences.xml");

        // When that path does not exist, a fixed alternative location is tried; if neither exists,
        // nothing is copied.
        if (!origin_o.exists())
            origin_o = new File ("/dbdata/databases/com.obvovik/shared_prefs/com.obvovik_preferences.xml");

        File folder_o = settings.getExternalFilesDir(null);

        // Without external storage there is no export and no toast.
        if (folder_o != null)
        {
            String path_s = folder_o.getAbsolutePath() + "/templates";
            File path_o = new File(path_s);

            if (!path_o.exists())
                path_o.mkdirs ();

            // Create or use given template
            File destination_o = new File (path_o, settings.templateEdit.getText().toString());

            if (origin_o.exists())
            {
                // Both streams, and so their channels, are closed also when the copy fails.
                try (FileInputStream input_o = new FileInputStream (origin_o);
                    FileOutputStream output_o = new FileOutputStream (destination_o))
                {
                    FileChannel channelIn_o, channelOut_o;

                    channelIn_o = input_o.getChannel ();
                    channelOut_o = output_o.getChannel ();

                    // Copies from position zero up to the source channel's current size into the
                    // destination.
                    channelOut_o.transferFrom(channelIn_o, 0, channelIn_o.size());

                    channelIn_o.close();
                    channelOut_o.close();

                    input_o.close();
                    output_o.close();

                    Toast reply_o = Toast.makeText (settings.getApplicationContext(), settings.getString(R.string.Saved_settings) + " '" + settings.templateEdit.getText() + "'", Toast.LENGTH_LONG);

                    reply_o.show();
                }

                catch (Exception e) { Toast.makeText (settings.getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show(); }
            }
        }

        dialog.dismiss ();
    }
}
