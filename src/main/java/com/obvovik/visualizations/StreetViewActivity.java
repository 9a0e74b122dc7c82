package com.obvovik.visualizations;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.obvovik.R;
import com.obvovik.helpers.ToastHelper;

import java.util.Locale;

/**
 * Shows the street view of the place in com.obvovik.Latitude and com.obvovik.Longitude, looking
 * toward com.obvovik.bearing, by handing it to the maps app. When no app can show it, the
 * no_streetview toast is shown instead. The activity finishes right away in both cases.
 */
public class StreetViewActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		double latitude = extras.getDouble("com.obvovik.Latitude");
		double longitude = extras.getDouble("com.obvovik.Longitude");
		double bearing = extras.getDouble("com.obvovik.bearing");

		// Locale.ENGLISH keeps a dot as the decimal separator in the URI.
		String uri = String.format(Locale.ENGLISH, "google.streetview:cbll=%f,%f&cbp=1,%f,,0,1.0",
				latitude, longitude, bearing);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (intent.resolveActivity(getPackageManager()) != null)
			startActivity(intent);
		else
			ToastHelper.showToast(getApplicationContext(), getString(R.string.no_streetview));
		finish();
	}
}
