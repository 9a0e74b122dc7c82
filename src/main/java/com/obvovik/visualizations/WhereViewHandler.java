/*
 * On message 4, moves the map highlight to the marker at selectedIndex: the old marker gets its
 * original icon back from markerOptions, the new one gets playIcon, the action bar shows the
 * marker's time, and the camera animates onto it. A fresh Time in the GMT+0 zone is built for
 * every message.
 */
package com.obvovik.visualizations;

import android.os.Handler;
import android.os.Message;
import android.text.format.Time;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.obvovik.R;

/**
 * Handles delayed messages for the WhereView activity.
 */
class WhereViewHandler extends Handler {
    final WhereViewActivity activity;

    WhereViewHandler(WhereViewActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        Time time = new Time();
        time.switchTimezone("GMT+0");

        switch (msg.what) {
            case 4:

                activity.markers.get(activity.highlightedIndex).setIcon(activity.markerOptions.get(activity.highlightedIndex).getIcon());

                // highlightedIndex still names the previous marker in the line above and takes
                // selectedIndex only after that.
                activity.highlightedIndex = activity.selectedIndex;
                activity.markers.get(activity.selectedIndex).setIcon(activity.playIcon);
                // The snippet's text before the first "::" must be a millisecond count; anything
                // else makes parseLong throw NumberFormatException.
                time.set(Long.parseLong(activity.markers.get(activity.selectedIndex).getSnippet().split("::")[0]));

                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; a range longer than that, such as
                // two days, gets a title and a subtitle, otherwise only a title.
                if (activity.endTime - activity.startTime > 24 * 60 * 60 * 1000) {
                    activity.actionBar.setTitle(time.format(activity.getString(R.string.TimeFormat3)));
                    activity.actionBar.setSubtitle(time.format(activity.getString(R.string.TimeFormat2)));
                } else
                    activity.actionBar.setTitle(time.format(activity.getString(R.string.TimeFormat2)));

                CameraPosition.Builder cBuilder = new CameraPosition.Builder();
                cBuilder.target(activity.markers.get(activity.selectedIndex).getPosition());
                // Tilt 0 and bearing 0 give a flat, north-up view.
                cBuilder.tilt(0);
                cBuilder.bearing(0);

                // First focus uses the initial zoom, later ones keep the map's current value
                if (activity.firstFocus)
                    cBuilder.zoom(activity.zoomLevel);
                else
                    cBuilder.zoom(activity.map.getCameraPosition().zoom);

                activity.firstFocus = false;

                // animationDuration is passed as the animation time in milliseconds.
                activity.map.animateCamera(CameraUpdateFactory.newCameraPosition(cBuilder.build()), activity.animationDuration, null);


                break;
        }
    }
}
