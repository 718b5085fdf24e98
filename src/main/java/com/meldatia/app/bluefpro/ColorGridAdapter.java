/*
 * Shows a grid of colour swatches from an array of colour strings and highlights at most one
 * chosen cell. Each cell's inner view is filled with its parsed colour, and the selection index
 * decides which cell gets the highlight background.
 */
package com.meldatia.app.bluefpro;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class ColorGridAdapter extends BaseAdapter{

	/**
	 * Index of the highlighted cell; -1 matches no position, so no cell is highlighted.
	 */
	int selected = -1;
	
	private Context context;
	private String[] colors;
	
	public ColorGridAdapter(Context context, String[] colors, int selected) {
		this.context = context;
		this.colors = colors;
		this.selected = selected;
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled cells are reused, so the highlight must be set or cleared on every call.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.grid_cell, null);
		}
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse, such as
		// "#12345".
		convertView.findViewById(R.id.cell).setBackgroundColor(Color.parseColor(colors[position]));
		if (position == selected) {
			convertView.setBackgroundResource(R.drawable.hilite);
		}
		else {
			// Clears a highlight left over when a recycled view last showed the selected cell.
			convertView.setBackgroundResource(0);
		}
		return convertView;
	}

	public void setSelected(int index) {
		selected = index;
		// Redraws the grid so the old cell loses the highlight and the new one gains it.
		notifyDataSetChanged();
	}

	public int getSelected() {
		return selected;
	}
	
	@Override
	public int getCount() {
		return colors.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	
}
