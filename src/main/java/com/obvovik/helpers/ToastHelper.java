/*
 * Shows toasts built from a custom toast layout with 16sp text, and plain system toasts. Custom
 * toasts are stored in a static field so cancelToast can hide the most recent one. The inflater,
 * random generator and preferences are also static and are created on first use from the context
 * that arrives. showToastAt counts how often each hint has been shown.
 */
package com.obvovik.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obvovik.R;

import java.util.Random;

public class ToastHelper {

    public static int displayDuration = 4000;

    private static Toast toast;
    private static LayoutInflater inflater;
    private static Random random;
    private static SharedPreferences preferences;
    /**
     * Caps the stored count for each hint, so a hint always keeps a 1 in 8 chance of appearing.
     */
    private static int maxShowCount = 8;

    public static void cancelToast() {

        if (toast != null)
            toast.cancel();
    }

    public static void showToastRes(Context context, int resId) {

        showCustomToast(context, context.getString(resId));
    }

    // Shows the hint with a probability that decreases the more often it has been shown
    public static void showToastAt(Context context, int resId, int gravity, int xOffset, int yOffset) {

        if (inflater == null)
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (random == null)
            random = new Random();

        if (preferences == null)
            preferences = context.getSharedPreferences("com.obvovik.toast_preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);

        // Keyed by the resource id as decimal text; a hint never shown before reads 0.
        int showCount = preferences.getInt(String.valueOf(resId), 0);

        // The count is raised before the draw, so showCount is at least 1 and nextInt never gets
        // 0.
        if (showCount < maxShowCount) {
            showCount++;

            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(String.valueOf(resId), showCount);
            editor.commit();
        }

        // nextInt(n) is 0 with chance 1/n. The first call always shows, the second shows half the
        // time, and from the eighth call on the chance stays at 1 in 8.
        if (random.nextInt(showCount) == 0) {
            View layout = inflater.inflate(R.layout.toast, null);
            TextView text = (TextView) layout.findViewById(R.id.toast_text);
            text.setText(context.getString(resId));
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);

            toast = new Toast(context);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setGravity(gravity, xOffset, yOffset);
            toast.setView(layout);

            toast.show();
        }
    }

    public static void showToast(Context context, String message) {

        showCustomToast(context, message);
    }

    /**
     * Plain system toasts are not stored, so cancelToast cannot hide them.
     */
    public static void showSimpleToast(Context context, int resId) {

        Toast.makeText(context, context.getString(resId), Toast.LENGTH_LONG).show();
    }

    public static void showShortToast(Context context, int resId) {

        Toast.makeText(context, context.getString(resId), Toast.LENGTH_SHORT).show();
    }

    private static void showCustomToast(Context context, String message) {

        if (inflater == null)
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.toast, null);
        TextView text = (TextView) layout.findViewById(R.id.toast_text);
        text.setText(message);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);

        toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);

        toast.show();
    }
}
