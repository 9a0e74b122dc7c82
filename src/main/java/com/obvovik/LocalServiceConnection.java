/*
 * Connection to the local recording service for a shortcut activity. Once connected, it stores the
 * service on the host, starts recording, makes the shortcut's template current, confirms with a
 * toast if recording started, then unbinds and closes the shortcut.
 */
package com.obvovik;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.obvovik.helpers.ToastHelper;

class LocalServiceConnection implements ServiceConnection
{
	LocalServiceConnection(AIRS_shortcut host_p)
	{
		super();
		shortcut = host_p;
	}


	final AIRS_shortcut shortcut;


	@Override
	public void onServiceConnected(ComponentName className, IBinder binder)
	{
		shortcut.airsService = ((AIRS_local.LocalBinder)binder).getService();
		shortcut.airsService.startRecording(false);

		AIRS_local.currentTemplate = new String(shortcut.template);

		if (shortcut.airsService.started)
			ToastHelper.showShortToast(shortcut.getApplicationContext(), R.string.AIRS_started_local);

		// The started service keeps recording; the binding is released so a stop ends it.
		shortcut.context.unbindService(this);
		shortcut.finish();
	}


	@Override
	public void onServiceDisconnected(ComponentName className)
	{
		// Cleared so the host holds no reference to a service that has gone away.
		shortcut.airsService = null;
	}
}
