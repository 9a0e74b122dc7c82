/*
 * Builds and shows an alert dialog whose message text gets clickable web and email links. The
 * dialog theme is chosen from the stored "Obvovik:Theme" flag in "com.obvovik_preferences", and
 * its one neutral button cancels it through CancelClickListener.
 */
package com.obvovik.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import com.obvovik.R;

/**
 *         Easily show about dialog
 */
public class AboutDialog {

  private static SharedPreferences preferences;

  public static void show(Context context, int title, int text) {
    // Get values from resources
    SpannableString message = new SpannableString(context.getString(text));
    // Only marks the URL and email spans in the text; they become tappable once the movement
    // method is set on the message view after show().
    Linkify.addLinks(message, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);

    // Ask for dark theme setting
    preferences = context.getSharedPreferences("com.obvovik_preferences",
        Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);

    // A missing theme setting counts as dark.
    boolean darkTheme = preferences.getBoolean("Obvovik:Theme", true);
    // The theme is set on the context before the builder is created from it, so the dialog is
    // built under the chosen style.
    context.setTheme(darkTheme ? R.style.DarkDialogTheme : R.style.LightDialogTheme);
    
    // Create dialog
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(context.getString(title))
        .setMessage(message)
        .setIcon(R.drawable.about)
        .setNeutralButton(context.getString(R.string.OK), new CancelClickListener());

    AlertDialog dialog = builder.create();
    dialog.show();

    // Make the textview clickable. Must be called after show()
    ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
  }
}
