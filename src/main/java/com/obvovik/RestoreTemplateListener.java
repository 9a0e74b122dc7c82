/*
 * Applies a saved settings template. On a dialog click it opens the file chosen in the host's list
 * from the templates folder in external app storage, restores the preferences from it, and shows
 * the name in a toast. The name then becomes the default template and is committed to preferences
 * before AIRS_upload.refresh is called with the host.
 */
package com.obvovik;

import android.content.DialogInterface;

import com.bradatia.database.AIRS_upload;
import com.obvovik.helpers.PreferencesRestorer;
import com.obvovik.helpers.ToastHelper;

import java.io.File;

class RestoreTemplateListener implements DialogInterface.OnClickListener
{
    RestoreTemplateListener(AIRS_templates host_p)
    {
        super();
        templates = host_p;
    }


    final AIRS_templates templates;


    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        File folder_o = templates.getExternalFilesDir(null);

        // Without external storage nothing is restored or saved, and the dialog only closes.
        if (folder_o != null)
        {
            String path_s = folder_o.getAbsolutePath() + "/templates";
            File path_o = new File (path_s);
            
            File template_o = new File (path_o, templates.templateNames.get (templates.selectedIndex));
            
            PreferencesRestorer.restore (templates.host, template_o);

            ToastHelper.showToast (templates.getApplicationContext(), templates.getString(R.string.Restored_settings) + " '" + templates.templateNames.get (templates.selectedIndex) + "'");

            // The name is kept both in a static field and under "Obvovik::template_used", so the
            // choice persists.
            AIRS_templates.defaultTemplate = new String (templates.templateNames.get (templates.selectedIndex));

            templates.editor.putString ("Obvovik::template_used", AIRS_templates.defaultTemplate);
            templates.editor.commit ();

            AIRS_upload.refresh (templates.host);
        }

        dialog.dismiss();
    }
}
