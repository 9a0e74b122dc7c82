/*
 * Supplies the rows of a navigation list, each showing a label from the constructor's array and
 * the icon at the same index in a fixed table. The row at the index passed to setSelectedIndex is
 * drawn bold and black. Rows from position 3 on get small black text and a lighter background,
 * with position 3 in its own shade. getView inflates a row only when no recycled view is handed
 * in, and otherwise restyles the recycled one.
 */
package com.obvovik.helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvovik.R;

import java.util.ArrayList;
import java.util.List;

public class DrawerListAdapter extends BaseAdapter {

    private Context context;

    /**
     * -1 matches no position, so until setSelectedIndex is called every row uses the normal style.
     */
    private int selectedIndex = -1;
    private List<String> items;
    private List<View> rowViews;

    /**
     * Indexed by position in getView, so the item at position n shows the n-th of these nine
     * icons.
     */
    private int[] drawerIcons = { R.drawable.sensor_story, R.drawable.sensor_map, R.drawable.mood, R.drawable.about, R.drawable.ic_action_templates,
            R.drawable.ic_action_import,
            R.drawable.ic_action_sync, R.drawable.ic_action_settings, R.drawable.ic_action_info };

    public static int selectedColor = 0xffbbbbbb; // #bbbbbb
    public static int alternateColor = 0xffcccccc; // #cccccc
    private static int textColor = 0xff666666; // #666666

    private LayoutInflater inflater;

    /**
     * Adds a null slot to rowViews for each label so that rowViews.set in getView has an existing
     * index to replace.
     */
    public DrawerListAdapter(Context context, String[] items) {
        this.context = context;
        this.rowViews = new ArrayList<View>();
        this.items = new ArrayList<String>();

        for (int i = 0; i < items.length; i++) {
            this.items.add(items[i]);
            this.rowViews.add(null);
        }

        inflater = LayoutInflater.from(context);
    }

    public void setSelectedIndex(int position) {
        selectedIndex = position;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;

        if (convertView == null) {
            itemView = inflater.inflate(R.layout.drawer_list_item, null);

            itemView.setTag(itemView);
            rowViews.set(position, itemView);
        }

        TextView text = (TextView) itemView.findViewById(R.id.drawerlist_text);
        ImageView icon = (ImageView) itemView.findViewById(R.id.drawerlist_image);

        icon.setImageResource(drawerIcons[position]);
        text.setText(items.get(position));

        // Both branches set typeface and colour, because a recycled row may still carry the
        // styling of another position.
        if (position == selectedIndex) {
            text.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            text.setTextColor(0xff000000);
        } else {
            text.setTextColor(textColor);
            text.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }

        // Example: position 3 gets selectedColor and position 5 gets alternateColor, and both
        // switch to black text, overriding the grey set above. Positions 0 to 2 keep the colour
        // chosen above on a selectedColor background.
        if (position >= 3) {
            @SuppressWarnings("deprecation")
            int bgColor = (position == 3 ? selectedColor : alternateColor);
            itemView.setBackgroundColor(bgColor);
            text.setTextAppearance(context, android.R.style.TextAppearance_Holo_Small);
            text.setTextColor(0xff000000);
        } else
            itemView.setBackgroundColor(selectedColor);

        return itemView;
    }
}
