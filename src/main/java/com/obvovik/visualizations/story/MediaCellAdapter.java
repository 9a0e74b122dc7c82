/*
 * Supplies image-button cells for an adapter view from a list of colon-separated strings that come
 * in through addItem. getView reuses or inflates the cell layout. It picks the button image from
 * the string's first field, or failing that from its third field from the end. It stores the whole
 * string as the button's tag and routes clicks to the fragment.
 */
package com.obvovik.visualizations.story;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.obvovik.R;

import java.util.ArrayList;
import java.util.List;

public class MediaCellAdapter extends BaseAdapter {

	private final MediaPanelFragment fragment;
	private final List<String> items;
	private IconCatalog iconResolver;
	/**
	 * Holds the button of whichever cell was bound last; each getView call overwrites it.
	 */
	private ImageButton cellButton;

	public MediaCellAdapter(MediaPanelFragment fragment){
		this.fragment = fragment;
		this.items= new ArrayList<String>();
		this.iconResolver = new IconCatalog(fragment.getActivity().getApplicationContext());
	}

	public void addItem(String entry){
		this.items.add(entry);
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
		View view = convertView;
		// A recycled view already holds the cell layout, so inflation runs only for new cells.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.mediapanel_cell, parent, false);
		}

		this.cellButton = (ImageButton) view.findViewById(R.id.mediapanel_cell);
		cellButton.setOnClickListener(this.fragment);

		String itemData = items.get(position);
		// Fields keep their order, so the icon key is parts[0] and the symbol is counted back from
		// the end.
		String[] parts = itemData.split(":");
		// Field 0 selects the icon, and -1 means no icon for it. Only then is the symbol read,
		// the third field from the end.
		int imageId = this.iconResolver.findIconId(parts[0]);
		if(imageId != -1){
			cellButton.setImageResource(imageId);
		} else if(parts[parts.length - 3].compareTo("MO") == 0) {
			cellButton.setImageResource(R.drawable.mood_own);
		} else if(parts[parts.length - 3].compareTo("VI") == 0 || parts[parts.length - 3].compareTo("VC") == 0) {
			cellButton.setImageResource(R.drawable.weather_unknown);
		} else {
			cellButton.setImageResource(R.drawable.no_context);
		}
		// The full item string travels with the button, so the click listener gets it back from
		// the view.
		cellButton.setTag(itemData);

		return view;
	}
}
