/*
 * Dialog button handler that deletes the template file chosen in the host's list from the
 * templates folder in external app storage, then has the host reload its list.
 */
package com.obvovik;

import android.content.DialogInterface;

import java.io.File;

class DeleteTemplateListener implements DialogInterface.OnClickListener
{
    DeleteTemplateListener(AIRS_templates host_p)
    {
        super();
        templates = host_p;
    }


    final AIRS_templates templates;


    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        File folder_o = templates.getExternalFilesDir(null);

        // With external storage unavailable nothing is deleted, but the dialog still closes.
        if (folder_o != null)
        {
            String path_s = folder_o.getAbsolutePath() + "/templates";
            File template_o = new File (path_s, templates.templateNames.get (templates.selectedIndex));

            template_o.delete ();

            templates.reloadTemplates();
        }

        dialog.dismiss ();
    }
}
