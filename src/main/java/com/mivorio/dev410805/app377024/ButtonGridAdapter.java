/*
 * Feeds a GridView one text cell per string of the titles array, read at construction and read
 * again by refresh; release empties the grid. Cells are TextViews with the icon drawn above the
 * text, and recycled cells keep their setup so only the title is set per position.
 */
package com.mivorio.dev410805.app377024;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The dashboard's grid cells: one button per entry of activity_000_titles, its title under a
 * placeholder icon.
 */
public class ButtonGridAdapter extends BaseAdapter {

    private final Dashboard_000 dashboard;
    private String[] titles;

    public ButtonGridAdapter(Dashboard_000 dashboard) {
        this.dashboard = dashboard;
        // Loaded here so getCount has a value before the grid first asks for it.
        this.titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
    }

    public void refresh(Context context) {
        titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // Without this the grid keeps showing the cells built from the old array.
        notifyDataSetChanged();
    }

    public void release() {
        // An empty array rather than null keeps getCount at 0 instead of failing.
        titles = new String[0];
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids change whenever refresh changes the array.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Assumes every recycled view is a TextView built by this method.
        TextView button = (TextView) convertView;
        if (button == null) {
            button = new TextView(dashboard);
            button.setGravity(Gravity.CENTER);
            // Raw pixels, not density-independent units.
            button.setPadding(8, 16, 8, 16);
            button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.dashboard_button_icon, 0, 0);
        }
        button.setText(titles[position]);
        return button;
    }
}
