/*
 * Shows a dialog for a map marker with the snippet text after "::" and a street address looked up
 * from the marker's coordinates. showLocationInfo stores the position and text in shared fields,
 * then starts an AsyncTask. Its onPreExecute shows a spinner dialog, doInBackground queries the
 * Geocoder, and onPostExecute closes the spinner and builds the result dialog. That dialog can
 * open the coordinates in a map viewer and, when deletable, offers a delete button that calls back
 * into the map activity.
 */
package com.obvovik.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ProgressBar;

import com.google.android.gms.maps.model.LatLng;
import com.obvovik.R;
import com.obvovik.visualizations.MapViewActivity2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationInfoDialog {

    private Geocoder geocoder;
    private ConnectivityManager connectivityManager;
    private StringBuffer infoText;
    private boolean deletable;
    Activity activity;
    AlertDialog dialog;
    LatLng position;
    MapViewActivity2 mapActivity;

    /**
     * The activity is cast to MapViewActivity2 only when isDeletable is true; otherwise
     * mapActivity stays null.
     */
    public LocationInfoDialog(Activity activity, boolean isDeletable) {
        this.geocoder = new Geocoder(activity);
        this.connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.activity = activity;

        if (isDeletable)
            this.mapActivity = (MapViewActivity2) activity;

        this.deletable = isDeletable;
    }

    /**
     * Rounds down to steps of 1/multi. For example, 48.123456 with 100000 gives
     * floor(4812345.6)/100000 = 48.12345. Negative values move away from zero, so -1.234567
     * becomes -1.23457.
     */
    public String formatCoordinate(double coordinate, int multi) {
        double multiplier = multi;
        return String.valueOf(Math.floor(coordinate * multiplier) / multiplier);
    }

    /**
     * Does nothing when the marker has no snippet. The part after "::" is used only when the split
     * gives exactly two pieces: "a::b" adds "b" and a newline, while "a" or "a::b::c" starts with
     * empty text.
     */
    public void showLocationInfo(com.google.android.gms.maps.model.Marker marker, boolean isDeletable) {
        String latestDescription = marker.getSnippet();
        // This flag replaces the constructor's value and decides whether onPostExecute adds the
        // delete button.
        deletable = isDeletable;

        if (latestDescription != null) {
            String[] latestDescriptionSplit = latestDescription.split("::");
            position = marker.getPosition();

            infoText = new StringBuffer("");

            if (latestDescriptionSplit.length == 2)
                infoText.append(latestDescriptionSplit[1] + "\n");

            new LocationLookupTask().execute("", "");
        }

    }

    class LocationLookupTask extends AsyncTask<String, java.lang.Void, java.lang.Long> {

        /**
         * Set in onPreExecute when there is no connected network or no Geocoder, which makes
         * doInBackground return -1 without a lookup.
         */
        boolean cancelled;
        List<Address> geocodedAddresses;

        private LocationLookupTask() {
            geocodedAddresses = new ArrayList<Address>();
            cancelled = false;
        }

        @Override
        protected Long doInBackground(String... params) {
            if (cancelled)
                return -1l;

            try {
                // Asks for up to five matches, though only the first is used; any exception is
                // reported as -1.
                geocodedAddresses = geocoder.getFromLocation(position.latitude, position.longitude, 5);
            } catch (Exception ex) {
                return -1l;
            }

            return 0l;
        }

        @Override
        protected void onPostExecute(Long result) {
            // Only a result of 0 adds address lines; on -1 the dialog shows just the snippet text.
            if (Long.valueOf(0) == result) {
                // The geocoder gives null when no address matches or no service answers.
                if (geocodedAddresses != null && geocodedAddresses.size() > 0) {
                    infoText.append("\n" + activity.getString(R.string.Address) + ":\n");
                    Address address = geocodedAddresses.get(0);

                    boolean firstLine = true;

                    for (int i = 0; i < 6; i++) {
                        String addressLine = address.getAddressLine(i);

                        if (addressLine != null) {
                            if (firstLine == false)
                                infoText.append("\n");

                            infoText.append(addressLine);
                        }

                        if (firstLine == true)
                            firstLine = false;
                    }
                }
            }

            // Closes the spinner from onPreExecute on both success and failure, before the result
            // dialog opens.
            dialog.dismiss();

            AlertDialog.Builder alert = new AlertDialog.Builder(activity);

            alert.setTitle(activity.getString(R.string.InfoMap) + " (" + formatCoordinate(position.latitude, 100000) + ", " + formatCoordinate(position.longitude, 100000) + ")")
                    .setMessage(infoText.toString()).setIcon(R.drawable.pin_info)
                    .setNeutralButton(activity.getString(R.string.ViewInMaps), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Locale.ENGLISH keeps a dot as the decimal separator, and %f prints
                            // six decimals, e.g. geo:48.123456,11.500000.
                            String uri = String.format(Locale.ENGLISH, "geo:%f,%f", position.latitude, position.longitude);
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                            activity.startActivity(intent);
                        }
                    });

            if (deletable == true) {
                alert.setPositiveButton(activity.getString(R.string.Delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mapActivity.confirmDeleteLocation();
                        dialog.cancel();
                    }
                });
            }

            alert.create().show();
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground. When the task is marked cancelled, the
            // spinner is still shown and is later dismissed by onPostExecute.
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            if (networkInfo == null || !networkInfo.isConnected())
                cancelled = true;

            if (!Geocoder.isPresent())
                cancelled = true;

            AlertDialog.Builder alert = new AlertDialog.Builder(activity);

            alert.setTitle(activity.getString(R.string.InfoMap) + " (" + formatCoordinate(position.latitude, 100000) + ", " + formatCoordinate(position.longitude, 100000) + ")")
                    .setView(new ProgressBar(activity, null, android.R.attr.progressBarStyleLarge));

            // Kept in the outer dialog field so onPostExecute can dismiss it.
            dialog = alert.create();
            dialog.show();
        }
    }
}
