/*
 * Robolectric tests cover the settings screen reached from the main drawer, the preference pages
 * its headers open, the camera folder pick and delete pages, the refusal to open while recording,
 * and templates being saved, listed, loaded, deleted and started through a shortcut. Helpers tap
 * list rows through their adapters or child views and idle the main looper, then read the next
 * started activity or the latest alert dialog from the shadows. The tests share state through the
 * com.obvovik_preferences file and the template files under the external files directory's
 * templates folder.
 */
package com.obvovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovik.add.AddTest;
import com.obvovik.helpers.DeleteCameraPathPreference;
import com.obvovik.helpers.SelectCameraPathPreference;
import com.obvovik.helpers.UnitConverter;
import com.obvovik.visualizations.CameraFigureLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The file that the app's preference code reads and writes, so values set here are seen by
        // the screens under test.
        preferences = app.getSharedPreferences("com.obvovik_preferences", Context.MODE_MULTI_PROCESS);
    }

    // The settings screen as the main screen's drawer row "Settings" starts it.
    private AIRS_settings openSettings() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.obvovik");
        OBVOVIK main = Robolectric.buildActivity(OBVOVIK.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        ListView drawer = main.findViewById(R.id.main_left_drawer);
        // Drawer row 8 is Settings.
        drawer.performItemClick(null, 8, 8);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AIRS_settings.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AIRS_settings.class, intent).setup().get();
    }

    // Clicks the header at the position on the settings screen and returns the screen it starts.
    private Intent clickHeader(AIRS_settings settings, int position) {
        settings.getListView().performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
        // The settings screen finishes as soon as a header starts its page.
        assertTrue(settings.isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    // Clicks a preference of the page in its list, as a user taps it.
    private void clickPreference(PreferenceActivity page, String key) {
        Preference preference = page.findPreference(key);
        ListView list = page.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            // The adapter's items are the Preference objects themselves, so an identity match
            // finds the row; a key not in the list fails the test.
            if (adapter.getItem(position) == preference) {
                list.performItemClick(null, position, position);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    private AlertDialog latestDialog() {
        // Idling first lets a dialog shown by posted work become the latest one.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private AIRS_templates openTemplates() {
        Intent intent = new Intent(app, AIRS_templates.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return Robolectric.buildActivity(AIRS_templates.class, intent).setup().get();
    }

    // Taps the name of a template in the list; the screen then asks whether to load it.
    private void tapTemplate(AIRS_templates templates, String name) {
        ListView list = templates.findViewById(R.id.templates_list);
        // Only the rows on screen are searched, so the name must be visible.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.manage_template_entry_string);
            if (label.getText().toString().equals(name)) {
                label.performClick();
                return;
            }
        }
        throw new AssertionError("no template " + name);
    }

    private File templateFile(String name) {
        // Templates are files named after the template, in a templates folder under the external
        // files directory.
        return new File(app.getExternalFilesDir(null), "templates/" + name);
    }

    @Test
    public void pageFromItsHeaderKeepsAChangedValueThatTheCodeReads() {
        AIRS_settings settings = openSettings();
        // Header 1 opens Prefs with the general settings XML passed in the Resource extra.
        Intent intent = clickHeader(settings, 1); // general settings
        assertEquals(Prefs.class.getName(), intent.getComponent().getClassName());
        assertEquals(R.xml.airs_generalsettings, intent.getIntExtra("Resource", 0));

        Prefs page = Robolectric.buildActivity(Prefs.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        clickPreference(page, "OBVOVIK::conversion:temperature");
        // Choice 1 is stored as "1".
        shadowOf(latestDialog()).clickOnItem(1); // °F
        ShadowLooper.idleMainLooper();

        assertEquals("1", preferences.getString("OBVOVIK::conversion:temperature", ""));
        // Reading the temperature symbol TM with that setting gives the °F label and turns
        // conversion on.
        UnitConverter.applyUnitConversion(app, "TM");
        assertEquals("[F]", UnitConverter.unitLabel);
        assertTrue(UnitConverter.hasConversion);

        // The page's about text from its menu
        shadowOf(page).clickMenuItem(R.id.main_about);
        AlertDialog about = latestDialog();
        // The about message is the GeneralSettings text.
        assertEquals(app.getString(R.string.GeneralSettings), shadowOf(about).getMessage().toString());
        press(about, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(about.isShowing());
    }

    // Taps a camera folder's entry on the media page, or the delete entry after it, and runs the page that it starts.
    private Activity cameraFolderPage(Prefs media, String key, boolean delete) {
        ListView list = media.getListView();
        // The loop stops before the last row, so position + 1 always exists for the delete entry.
        for (int position = 0; position < list.getAdapter().getCount() - 1; position++)
            if (list.getAdapter().getItem(position) == media.findPreference(key)) {
                list.performItemClick(null, delete ? position + 1 : position, 0);
                break;
            }
        Intent intent = shadowOf(media).getNextStartedActivity();
        // The started page receives the preference key as its data.
        assertEquals(key, intent.getDataString());
        Class<? extends Activity> page = delete ? DeleteCameraPathPreference.class : SelectCameraPathPreference.class;
        return Robolectric.buildActivity(page, intent).setup().get();
    }

    @Test
    public void cameraFolderPagesKeepAndClearAPickedFolder() throws Exception {
        AIRS_settings settings = openSettings();
        // Header 11 is the media page.
        Prefs media = Robolectric.buildActivity(Prefs.class, clickHeader(settings, 11)).setup().get();
        ShadowLooper.idleMainLooper();
        // Tapping the checkbox preference turns its default of true to false.
        clickPreference(media, "MediaWatcherHandler::CameraDefault");
        assertFalse(preferences.getBoolean("MediaWatcherHandler::CameraDefault", true));
        File photo = new File(app.getFilesDir(), "Pictures/p.jpg");
        photo.getParentFile().mkdirs();
        photo.createNewFile();

        // A cancelled pick closes the page and keeps the setting
        Activity select = cameraFolderPage(media, "MediaWatcherHandler::CameraDirectory", false);
        Intent pick = shadowOf(select).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(select).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertTrue(select.isFinishing());
        // The folder stays empty after a cancelled pick.
        assertEquals("", preferences.getString("MediaWatcherHandler::CameraDirectory", ""));

        // A pick that its provider has no row for closes the page and keeps the setting
        Uri unknown = Uri.parse("content://photos/7");
        // An empty cursor means the provider has no row for this URI.
        shadowOf(app.getContentResolver()).setCursor(unknown, new RoboCursor());
        select = cameraFolderPage(media, "MediaWatcherHandler::CameraDirectory", false);
        shadowOf(select).receiveResult(shadowOf(select).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(unknown));
        assertTrue(select.isFinishing());
        assertEquals("", preferences.getString("MediaWatcherHandler::CameraDirectory", ""));

        // A picked photo's folder is kept, and the photos there are found
        AddTest.galleryReturns(photo.getPath());
        select = cameraFolderPage(media, "MediaWatcherHandler::CameraDirectory", false);
        shadowOf(select).receiveResult(shadowOf(select).getNextStartedActivityForResult().intent, Activity.RESULT_OK, AddTest.picked());
        assertTrue(select.isFinishing());
        assertEquals(photo.getParent(), preferences.getString("MediaWatcherHandler::CameraDirectory", ""));
        // The loader rereads the folders from preferences; findFigure then finds the photo by its
        // file name.
        CameraFigureLoader.loadDirectories(app);
        assertEquals(photo, CameraFigureLoader.findFigure("p.jpg"));

        // Its delete entry clears it again
        assertTrue(cameraFolderPage(media, "MediaWatcherHandler::CameraDirectory", true).isFinishing());
        // The key is removed outright, not set to an empty string.
        assertFalse(preferences.contains("MediaWatcherHandler::CameraDirectory"));
        CameraFigureLoader.loadDirectories(app);
        assertEquals(null, CameraFigureLoader.findFigure("p.jpg"));
    }

    @Test
    public void settingsRefuseToOpenWhileRecording() {
        // With the running flag set, the settings screen finishes at once and shows the
        // AIRS_running_exit5 text in its custom toast view.
        preferences.edit().putBoolean("AIRS_local::running", true).commit();
        AIRS_settings settings = Robolectric.buildActivity(AIRS_settings.class).setup().get();
        assertTrue(settings.isFinishing());
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
        assertEquals(app.getString(R.string.AIRS_running_exit5), toast.getText().toString());
    }

    @Test
    public void templateIsSavedListedLoadedAndDeleted() {
        // Event9 is Coffee when the template is saved.
        preferences.edit().putString("EventButtonHandler::Event9", "Coffee").commit();
        AIRS_settings settings = Robolectric.buildActivity(AIRS_settings.class).setup().get();
        shadowOf(settings).clickMenuItem(R.id.templates_save);
        AlertDialog save = latestDialog();
        ((EditText) save.findViewById(R.id.add_template_dialogbox)).setText("Mine");
        press(save, DialogInterface.BUTTON_POSITIVE);
        assertTrue(templateFile("Mine").exists());

        // Listed; loading brings the saved value back
        preferences.edit().putString("EventButtonHandler::Event9", "Tea").commit();
        // Event9 is Tea before loading, so Coffee coming back proves the template's value was
        // applied; the template name is also stored as the one in use.
        AIRS_templates templates = openTemplates();
        tapTemplate(templates, "Mine");
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The preferences are fetched again so that the loaded values are read.
        SharedPreferences loaded = app.getSharedPreferences("com.obvovik_preferences", Context.MODE_MULTI_PROCESS);
        assertEquals("Coffee", loaded.getString("EventButtonHandler::Event9", ""));
        assertEquals("Mine", loaded.getString("Obvovik::template_used", ""));

        // Deleted after the confirmation
        tapTemplate(templates, "Mine");
        // Declining the load prompt keeps the tapped template selected, so the delete button acts
        // on it.
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        templates.findViewById(R.id.templates_delete).performClick();
        AlertDialog delete = latestDialog();
        // The delete confirmation names the template.
        assertEquals("Mine", shadowOf(delete).getMessage().toString());
        press(delete, DialogInterface.BUTTON_POSITIVE);
        assertFalse(templateFile("Mine").exists());
        assertFalse(templates.templateNames.contains("Mine"));
    }

    @Test
    public void templateTappedInAScrolledListIsTheOneDeleted() throws Exception {
        // An empty name gives the templates folder itself; T10 to T39 make 30 files.
        templateFile("").mkdirs();
        for (int i = 10; i < 40; i++)
            assertTrue(templateFile("T" + i).createNewFile());
        AIRS_templates templates = openTemplates();
        ListView list = templates.findViewById(R.id.templates_list);
        // Scrolling to row 25 makes the visible rows reuse row views, so the check shows that a
        // tap on a recycled row picks that row's template.
        list.setSelection(25);
        ShadowLooper.idleMainLooper();
        // A row far down the list, shown in a recycled row view
        String name = ((TextView) list.getChildAt(list.getChildCount() - 1).findViewById(R.id.manage_template_entry_string)).getText().toString();
        tapTemplate(templates, name);
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        templates.findViewById(R.id.templates_delete).performClick();
        assertEquals(name, shadowOf(latestDialog()).getMessage().toString());
    }

    @Test
    public void templateShortcutStartsRecordingWithTheTemplate() {
        // The template is saved with 60 and the live value is then set to 0, so the scheduled
        // interval of 3600000 ms, 60 × 60000, can only come from the template.
        preferences.edit().putString("UploadFrequency", "60").commit();
        AIRS_settings settings = Robolectric.buildActivity(AIRS_settings.class).setup().get();
        shadowOf(settings).clickMenuItem(R.id.templates_save);
        AlertDialog save = latestDialog();
        ((EditText) save.findViewById(R.id.add_template_dialogbox)).setText("Walk");
        press(save, DialogInterface.BUTTON_POSITIVE);
        preferences.edit().putString("UploadFrequency", "0").commit();

        AIRS_templates templates = openTemplates();
        tapTemplate(templates, "Walk");
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        // The shortcut button publishes a dynamic shortcut whose intent carries the template
        // file's path under "preferences".
        templates.findViewById(R.id.templates_shortcut).performClick();
        List<ShortcutInfo> shortcuts = app.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        Intent shortcut = shortcuts.get(0).getIntent();
        assertEquals(templateFile("Walk").toString(), shortcut.getStringExtra("preferences"));

        ServiceController<AIRS_local> service = Robolectric.buildService(AIRS_local.class).create();
        // A fresh service answers the shortcut's bind, as in the recording tests.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AIRS_local.class),
                service.get().onBind(new Intent(app, AIRS_local.class)));
        AIRS_shortcut started = Robolectric.buildActivity(AIRS_shortcut.class, shortcut).setup().get();
        ShadowLooper.idleMainLooper();

        // Opening the shortcut sets the running flag, records the template path and starts the
        // service, and the shortcut screen finishes.
        assertTrue(preferences.getBoolean("AIRS_local::running", false));
        assertEquals(templateFile("Walk").toString(), AIRS_local.currentTemplate);
        assertEquals(AIRS_local.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(started.isFinishing());
        // The template's upload is scheduled, and the binding is released so that AIRS_stop ends the recording
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(3600000L, shadowOf(alarms).getNextScheduledAlarm().interval);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        service.destroy();
    }

    @Test
    public void shortcutWhileRecordingStopsItOnYes() {
        // Recording is already on, so the shortcut asks first; Yes clears the flag and stops the
        // service.
        preferences.edit().putBoolean("AIRS_local::running", true).commit();
        Intent shortcut = new Intent(Intent.ACTION_MAIN).setClass(app, AIRS_shortcut.class)
                .putExtra("preferences", templateFile("Lifelogging").toString());
        AIRS_shortcut started = Robolectric.buildActivity(AIRS_shortcut.class, shortcut).setup().get();
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);

        assertFalse(preferences.getBoolean("AIRS_local::running", true));
        assertEquals(AIRS_local.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(started.isFinishing());
    }
}
