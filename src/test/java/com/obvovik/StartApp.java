/*
 * Launches the app under Robolectric with native graphics, prints every visible non-empty text of
 * its window and of any showing dialog, and renders the window into a 720x1280 PNG. start() takes
 * the activity class from the package manager's launch intent, or from an explicit launcher intent
 * when the start property is "watch". It builds that class through its full startup lifecycle and
 * drains the main looper before reading any view. printTexts walks the view tree depth-first and
 * is called once for the window and once for a dialog on top.
 */
package com.obvovik;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric as a launcher would (README: mvn test -Dtest=StartApp), prints
 * the texts on the screen and writes target/screen.png. With -Dstart=watch it starts the watch's
 * launcher instead. Surefire leaves it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.obvovik");
        if ("watch".equals(System.getProperty("start")))
            launch = new Intent(Intent.ACTION_MAIN).setClassName("com.obvovik", "com.obvovik.LauncherActivity");
        // The class named by the intent's component is loaded by name; asSubclass throws
        // ClassCastException if it is not an Activity.
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        // Runs work the activity posted during startup, so texts set after setup are in the views
        // before they are printed.
        ShadowLooper.idleMainLooper();

        View root = activity.getWindow().getDecorView();
        System.out.println("Started " + screen.getSimpleName() + ": " + activity.getTitle());
        printTexts(root);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog on top:");
            printTexts(dialog.getWindow().getDecorView());
        }
        // Measure and layout are done explicitly at the bitmap's size, so the drawing fills
        // exactly the 720x1280 bitmap whatever size the window had.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory; if the target directory is
        // absent, FileOutputStream throws FileNotFoundException.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // isShown also checks every ancestor's visibility, so texts inside hidden containers are
        // skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        // Children are visited in index order, so texts print in the order the tree holds them.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
