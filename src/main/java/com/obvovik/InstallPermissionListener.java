/*
 * Dialog button handler that starts the app update, first checking that package installs are
 * allowed. On Android O and later, if the app may not request installs, it shows a toast and opens
 * the system screen for unknown sources, started for a result with the host's install request
 * code. Otherwise, and on older versions, it runs the host's update task at once.
 */
package com.obvovik;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.obvovik.helpers.ToastHelper;

class InstallPermissionListener implements DialogInterface.OnClickListener
{
    InstallPermissionListener(OBVOVIK host_p)
    {
        super();
        obvovik = host_p;
    }


    final OBVOVIK obvovik;


    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss ();
        PackageManager packageManager_o = obvovik.context.getPackageManager ();

        // Before O there is no per-app install permission to check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            boolean isTrusted_b = packageManager_o.canRequestPackageInstalls();

            if (!isTrusted_b)
            {
                Intent requestIntent_o = new Intent (android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);

                try
                {
                    requestIntent_o.setData (Uri.parse ("package:com.obvovik"));
                }

                catch (Exception e) {}

                ToastHelper.showToastRes (obvovik.getApplicationContext(), R.string.Permission_install_special);

                obvovik.startActivityForResult (requestIntent_o, obvovik.ACTIVITY_REQUEST_INSTALL);
            }

            else
                obvovik.new UpdateTask().execute();
        }

        else
            obvovik.new UpdateTask().execute();
    }
}
