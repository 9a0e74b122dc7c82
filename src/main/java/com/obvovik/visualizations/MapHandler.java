/*
 * Drives the map screen's UI from messages posted to this handler. Messages 6 and 7 start and stop
 * own-location tracking, guarded by the tracking flag, and 8 fits the camera to the collected
 * bounds. Message 9998 is one playback step: it restores the previously highlighted marker,
 * highlights the one at currentIndex, titles it with its time and moves the camera, then reposts
 * itself after playInterval while playState is 2. Message 5 hides the speed dialog and 9999 shows
 * a help toast below the action bar.
 */
package com.obvovik.visualizations;

import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.Gravity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obvovik.R;
import com.obvovik.OBVOVIK;
import com.obvovik.helpers.ToastHelper;
import com.obvovik.helpers.TimezoneReader;

class MapHandler extends Handler {

	private final MapViewActivity2 activity;

	MapHandler(MapViewActivity2 activity) {
		super();
		this.activity = activity;
	}

	public void handleMessage(Message message) {
		// The Time is kept in GMT so that format() shows the already shifted instant, timestamp
		// plus the recorded offset, without applying the device zone again.
		Time time = new Time();
		time.switchTimezone("GMT+0");

		switch (message.what) {
		case 5:
			activity.speedDialog.hide();
			break;
		case 6:
			// Runs only when not already tracking, so repeated 6 messages add no further listener
			// registrations.
			if (activity.locationManager != null && !activity.tracking) {
				try {
					Location location = activity.locationManager
							.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					LatLng myLoc = null;
					double altitude = 0.0d;
					double accuracy = 10.0d;
					if (location != null) {
						myLoc = new LatLng(location.getLatitude(),
								location.getLongitude());
						altitude = location.getAltitude();
						accuracy = location.getAccuracy();
					} else {
						// Without a last GPS fix, the marker goes to 0,0 with the default 10 m
						// accuracy radius.
						myLoc = new LatLng(0, 0);
					}
					// The marker is created once; later starts only show it again and move it.
					if (activity.locationMarker == null) {
						MarkerOptions options = new MarkerOptions()
								.visible(true)
								.position(myLoc)
								.icon(activity.ownLocationIcon)
								.title("OL")
								.snippet(String.valueOf(System.currentTimeMillis())
										+ "::"
										+ activity
												.getString(R.string.Altitude)
										+ " = "
										+ activity.unitsFormatter
												.formatCoordinate(altitude, 1) + " m");

						activity.locationMarker = activity.map.addMarker(options);
					} else {
						activity.locationMarker.setVisible(true);
						activity.locationMarker.setPosition(myLoc);
					}
					CameraPosition.Builder position = new CameraPosition.Builder();
					position.target(myLoc);
					// Keeps the current zoom and pans over half the play interval.
					position.zoom(activity.map.getCameraPosition().zoom);
					CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(position.build());
					activity.map.animateCamera(cameraUpdate,
							activity.playInterval / 2, null);

					CircleOptions circleOptions = new CircleOptions()
							.center(myLoc).fillColor(0x400000FF).strokeWidth(2.0f)
							.radius(accuracy);
					activity.accuracyCircle = activity.map
							.addCircle(circleOptions);
					// Both GPS and network updates are requested with no minimum time or distance.
					activity.locationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER, 0, 0,
							activity.locationListener);

					activity.locationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER, 0, 0,
							activity.locationListener);
				} catch (Exception e) {
					ToastHelper.showToastRes(activity.getApplicationContext(),
							R.string.OwnLocationError);
				}
				// Set even after an exception, so a failed start still counts as tracking until
				// message 7.
				activity.tracking = true;
			}
			break;
		case 7:
			if (activity.locationManager != null && activity.tracking) {
				try {
					activity.locationMarker.setVisible(false);
					activity.accuracyCircle.setVisible(false);
					activity.locationManager.removeUpdates(activity.locationListener);
				} catch (Exception e) {
					ToastHelper.showToastRes(activity.getApplicationContext(),
							R.string.OwnLocationError);
				}
			}
			// Cleared regardless of whether stopping was attempted.
			activity.tracking = false;
			break;
		case 8:
			// Fits every point added to boundsBuilder with 20 px of padding.
			activity.map.animateCamera(CameraUpdateFactory.newLatLngBounds(activity.boundsBuilder.build(), 20));
			break;
		case 9998:
			// markerIndex is the previously highlighted marker; its icon and visibility come back
			// from its MarkerOptions before the new one is highlighted.
			Marker prevMarker = activity.markers
					.get(activity.markerIndex);
			prevMarker
					.setIcon(activity.markerOptions
							.get(activity.markerIndex).getIcon());
			prevMarker.setVisible(activity.markerOptions
					.get(activity.markerIndex).isVisible());

			activity.markerIndex = activity.currentIndex;
			Marker marker = activity.markers
					.get(activity.currentIndex);
			marker.setIcon(activity.playPinIcon);
			marker.setVisible(true);
			String deviceTime = marker.getSnippet();
			// Playback snippets must start with the millisecond timestamp before "::"; anything
			// else throws NumberFormatException, which is not caught here.
			long timestamp = Long.parseLong(deviceTime.split("::")[0]);
			long timezone = TimezoneReader.getLastTimezone(
					activity.appContext, timestamp);
			String zoneSuffix = new String("");
			time.set(timestamp + timezone);
			// Example: an offset of 7200000 that differs from the app's own gives " (GMT 2)";
			// integer division drops partial hours, so 19800000 shows as 5.
			if (timezone != OBVOVIK.timezoneOffset)
				zoneSuffix = " (GMT " + String.valueOf(timezone / 3600000L) + ")";
			// Ranges longer than a day show format 3 in the title and format 2 plus the zone
			// suffix below it; shorter ranges show format 2 as the title and only the suffix, if
			// any, as subtitle.
			if (activity.endTime - activity.startTime > 86400000L) {
				activity.actionBar.setTitle(time.format(activity
						.getString(R.string.TimeFormat3)));
				activity.actionBar.setSubtitle(time.format(
						activity.getString(R.string.TimeFormat2)).toString()
						+ zoneSuffix);
			} else {
				activity.actionBar.setTitle(time.format(
						activity.getString(R.string.TimeFormat2)).toString());
				if (zoneSuffix.compareTo("") != 0)
					activity.actionBar.setSubtitle(zoneSuffix);
				else
					activity.actionBar.setSubtitle(null);
			}

			// Without follow mode, the first step zooms to zoomLevel with no tilt and a north
			// bearing; autoScroll records this, so later steps only pan.
			if (!activity.followEnabled) {
				if (!activity.autoScroll) {
					CameraPosition.Builder cpb = new CameraPosition.Builder();
					cpb.target(marker.getPosition());
					cpb.zoom(activity.zoomLevel);
					cpb.tilt(0.0f);
					cpb.bearing(0.0f);
					activity.map.animateCamera(CameraUpdateFactory.newCameraPosition(cpb.build()),
							(activity.playInterval * 3) / 4, null);
					activity.autoScroll = true;
				} else
					activity.map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()),
							(activity.playInterval * 3) / 4, null);
			} else {
				// Follow mode tilts 45 degrees and turns the bearing toward the next marker, which
				// distanceBetween writes into distanceResults[1]; the last marker has no next one,
				// so it only pans.
				CameraUpdate cameraUpdate;
				if (activity.currentIndex + 1 <= activity.markers.size() - 1) {
					LatLng currentCenter = marker.getPosition();
					LatLng currentDestintation = activity.markers
							.get(activity.currentIndex + 1).getPosition();
					Location.distanceBetween(currentCenter.latitude,
							currentCenter.longitude, currentDestintation.latitude,
							currentDestintation.longitude,
							activity.distanceResults);
					CameraPosition.Builder cpb = new CameraPosition.Builder();
					cpb.target(currentCenter);
					cpb.zoom(activity.zoomLevel);
					cpb.tilt(45.0f);
					cpb.bearing(activity.distanceResults[1]);
					cameraUpdate = CameraUpdateFactory.newCameraPosition(cpb.build());
					// Moves take three quarters of playInterval, so 2000 ms gives 1500 ms and a
					// move ends before the next step is posted.
					activity.map.animateCamera(cameraUpdate,
							(activity.playInterval * 3) / 4, null);
				} else {
					cameraUpdate = CameraUpdateFactory.newLatLng(marker.getPosition());
					activity.map.animateCamera(cameraUpdate,
							(activity.playInterval * 3) / 4, null);
				}
			}

			// Past the last marker the index is clamped back: with 3 markers, index 2 becomes 3,
			// is reset to 2, and playState becomes 3 before the controls refresh.
			if (activity.playState == 2) {
				activity.currentIndex++;
				if (activity.currentIndex <= activity.markers.size() - 1) {
					Message timerMessage = activity.uiHandler
							.obtainMessage(9998);
					activity.uiHandler.sendMessageDelayed(timerMessage,
							activity.playInterval);
				} else {
					activity.currentIndex = activity.markers.size() - 1;
					activity.playState = 3;
					activity.updateControls();
				}
			}
			// During play currentIndex has already advanced, so the seek bar shows the marker due
			// next.
			activity.seekBar.setProgressAndThumb(activity.currentIndex);
			break;
		case 9999:
			// Placed at the top, pushed down by the action bar's height.
			ToastHelper.showToastAt(activity.getApplicationContext(),
					R.string.help_map, Gravity.TOP, 0, activity.getActionBar()
							.getHeight());
			break;
		default:
		}
	}
}
