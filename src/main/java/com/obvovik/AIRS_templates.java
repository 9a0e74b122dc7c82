package com.obvovik;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obvovik.helpers.ToastHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * AIRS_templates displays the list of templates that have been stored in the external files folder.
 * Deleting, making a shortcut and restoring of templates is possible.
 */

public class AIRS_templates extends Activity implements View.OnClickListener {

    /**
     * Static, so AIRS_settings can prefill its save dialog with this name.
     */
    public static String defaultTemplate = "Default";

    AIRS_templates host;
    Dialog dialog;
    private SharedPreferences preferences;
    SharedPreferences.Editor editor;

    List<String> templateNames;

    private TemplateListAdapter adapter;

    private ListView templateList;
    private Button deleteButton;
    private Button shortcutButton;

    ProgressBar progressBar;

    // Position (within the list) of currently restored template (it's row in
    // the restore template dialog view)
    int pendingIndex;

    // Position (within the list) of currently selected row
    int selectedIndex = -1;

    String[] presetTemplates = {"Scenario_1", "Scenario_2", "Scenario_3", "MemCues"};

    private final Handler handler = new TemplatesMessageHandler(this);

    private class TemplateListAdapter extends BaseAdapter {
        private List<String> templateNames;
        /**
         * One holder per inflated row view, in inflation order; recycled views reuse their holder
         * and add none.
         */
        private List<TemplateRowHolder> rowHolders;
        private LayoutInflater inflater;

        public TemplateListAdapter(Activity parentActivity, List<String> templateNames) {
            this.templateNames = templateNames;
            rowHolders = new ArrayList<TemplateRowHolder>();
            inflater = LayoutInflater.from(parentActivity);
        }

        @Override
        public int getCount() {
            return templateNames.size();
        }

        @Override
        public Object getItem(int position) {
            return templateNames.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are list positions.
            return position;
        }

        /**
         * This function finds out whether the passed view was a
         * radioButton or a textView and checks the radioButton.
         * All the other radioButtons are unchecked
         *
         * @param v
         * @return the list position of the row whose radioButton we found
         */
        public int findPositionOf(View v) {
            // Stays -1 when v belongs to no known row; then no radio button is changed.
            int pos = -1;
            for (int i = 0; i < rowHolders.size(); i++) {
                if (rowHolders.get(i).label == v || rowHolders.get(i).radioButton == v) {
                    rowHolders.get(i).radioButton.setChecked(true);
                    pos = rowHolders.get(i).position;

                    // Unselect the previously selected
                    for (int i2 = 0; i2 < rowHolders.size(); i2++) {
                        if (i2 != i) {
                            rowHolders.get(i2).radioButton.setChecked(false);
                        }
                    }
                    break;
                }
            }
            return pos;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TemplateRowHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.manage_template_entry, null);
                holder = new TemplateRowHolder();
                holder.label = (TextView) convertView.findViewById(R.id.manage_template_entry_string);
                // host is this activity, so label and radio clicks reach AIRS_templates.onClick.
                holder.label.setOnClickListener(host);
                holder.radioButton = (RadioButton) convertView.findViewById(R.id.manage_template_entry_check);
                holder.radioButton.setOnClickListener(host);
                convertView.setTag(holder);

                rowHolders.add(holder);
            } else {
                holder = (TemplateRowHolder) convertView.getTag();
            }

            holder.position = position;
            holder.label.setText(templateNames.get(position));
            // Last used template will be selected by default
            holder.radioButton.setChecked(position == selectedIndex);

            convertView.setId(R.id.templates_list);

            return convertView;
        }

        class TemplateRowHolder {
            /** The list position the row shows now; a recycled row takes its new one. */
            int position;
            TextView label;
            RadioButton radioButton;
        }
    }

    /**
     * Reads all the templates from the app's external files folder and adds
     * them to the template list (radio buttons will be shown).
     * If there are no previously saved templates no names will be displayed
     * <p/>
     * The template used to initialise the values is checked by default
     */
    final void reloadTemplates() {
        String selectedName;

        // "" when no template was used before; it matches no file name.
        selectedName = preferences.getString("Obvovik::template_used", "");

        templateNames.clear();
        // -1 means nothing is selected; delete and shortcut then refuse to act.
        selectedIndex = -1;

        File obvovikFilesPath = getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable; the list is then
        // shown empty.
        if (obvovikFilesPath == null) {
            adapter = new TemplateListAdapter(this, templateNames);
            templateList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            return;
        }
        File templatesPath = new File(obvovikFilesPath.getAbsolutePath() + "/templates/");

        // list returns null if the folder is missing or not a directory; selectedIndex then stays
        // -1.
        String[] templates = (templatesPath.list(null));
        if (templates != null) {
            // With the folder present, the first entry is selected unless the last used name
            // matches. Even an empty folder gives 0, which onClick catches through the size check.
            selectedIndex = 0;
            for (int i = 0; i < templates.length; i++) {
                templateNames.add(templates[i]);
                if (templates[i].compareTo(selectedName) == 0) {
                    selectedIndex = i;
                }
            }
        }

        // A new adapter each time, so rowHolders starts empty after every reload.
        adapter = new TemplateListAdapter(this, templateNames);
        templateList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Handles the clicks on the template entries and on the delete and shortcut buttons
     */
    public void onClick(View v) {

        // If user clicked on a item's name/check-box deselect and select the corresponding check-box
        if (v.getId() != R.id.templates_delete && v.getId() != R.id.templates_shortcut) {
            // Any view other than the two buttons counts as a row click; -1 means it matched no
            // row.
            selectedIndex = adapter.findPositionOf(v);
            if (selectedIndex == -1) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_menu_recent_history)
                    .setTitle(getString(R.string.Load_template))
                    .setMessage(getString(R.string.Load_template2))
                    .setNegativeButton(getString(R.string.No), new TemplatesRestoreCancelListener(this))
                    .setPositiveButton(getString(R.string.Yes), new RestoreTemplateListener(this));
            builder.create().show();
        }

        // If user clicked on the delete/shortcut button
        else {
            // if there are no templates, don't delete anything
            if (templateNames.size() == 0 || selectedIndex == -1) {
                // Delete and shortcut each show their own message.
                ToastHelper.showToastRes(getApplicationContext(), ((v.getId() == R.id.templates_delete)
                        ? R.string.At_least_one_template2 : R.string.At_least_one_template));
                return;
            }

            if (v.getId() == R.id.templates_delete) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(android.R.drawable.ic_menu_delete)
                        .setTitle(getString(R.string.Delete_template))
                        .setMessage(templateNames.get(selectedIndex))
                        .setNegativeButton(getString(R.string.No), new TemplatesDeleteCancelListener(this))
                        .setPositiveButton(getString(R.string.Yes), new DeleteTemplateListener(this));
                builder.create().show();
            } else if (v.getId() == R.id.templates_shortcut) {
                File obvovikFilesPath = getExternalFilesDir(null);
                if (obvovikFilesPath == null) {
                    return;
                }
                String pathToObvovik = obvovikFilesPath.getAbsolutePath() + "/templates";
                File file = new File(pathToObvovik, templateNames.get(selectedIndex));
                Intent shortcutIntent = new Intent(getApplicationContext(), AIRS_shortcut.class);
                shortcutIntent.setAction(Intent.ACTION_MAIN);
                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The full template file path travels as a string extra.
                shortcutIntent.putExtra("preferences", file.toString());
                // Dynamic shortcuts need API level 25.
                // Below API 25 this returns without feedback.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                    return;
                }
                // setDynamicShortcuts replaces all existing dynamic shortcuts, so only the latest
                // template shortcut remains.
                ShortcutInfo shortcut = new ShortcutInfo.Builder(host, String.valueOf(selectedIndex))
                        .setIcon(Icon.createWithResource(this, R.drawable.record))
                        .setShortLabel(templateNames.get(selectedIndex))
                        .setIntent(shortcutIntent)
                        .build();
                List<ShortcutInfo> infos = new ArrayList<ShortcutInfo>();
                infos.add(shortcut);
                ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
                // Returns false when the call is rate-limited.
                if (shortcutManager.setDynamicShortcuts(infos)) {
                    ToastHelper.showToastRes(getApplicationContext(), R.string.Created_shortcut);
                } else {
                    ToastHelper.showToastRes(getApplicationContext(), R.string.Not_Created_shortcut);
                }

            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // ignore orientation change
        super.onConfigurationChanged(newConfig);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        host = this;
        preferences = getSharedPreferences("com.obvovik_preferences", MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        editor = preferences.edit();
        // Set before setContentView so the inflated layout uses the theme.
        setTheme(preferences.getBoolean("Obvovik:Theme", false) ? R.style.DarkTheme : R.style.LightTheme);

        OBVOVIK.styleActionBar(this, preferences.getBoolean("Obvovik:Theme", false), null, getString(R.string.Select_template_and_action));

        setContentView(R.layout.templates);

        templateList = (ListView) this.findViewById(R.id.templates_list);
        templateList.setItemsCanFocus(true);
        templateList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        templateList.setSelected(true);
        templateList.setEnabled(true);
        // Must exist before reloadTemplates, which clears and fills it.
        templateNames = new ArrayList<String>();

        // Set up the listener for the Delete and Shortcut buttons

        deleteButton = (Button) this.findViewById(R.id.templates_delete);
        deleteButton.setOnClickListener(this);

        shortcutButton = (Button) this.findViewById(R.id.templates_shortcut);
        shortcutButton.setOnClickListener(this);

        // Show the names of the templates (if any folder exist)
        reloadTemplates();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Reports every item as handled.
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    public synchronized void onPause() {
        super.onPause();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    public synchronized void onResume() {
        super.onResume();

        // Reloads on every resume to pick up templates saved or deleted elsewhere; the first start
        // therefore loads twice.
        reloadTemplates();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();
    }
}
