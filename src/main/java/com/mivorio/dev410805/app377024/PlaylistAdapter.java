/*
 * Supplies a list view with one row per playlist track; setPlaylist swaps the source and redraws,
 * and a null playlist reports no rows and null items.
 */
package com.mivorio.dev410805.app377024;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * List adapter of a screen's playlist: each row, inflated from the row layout the screen passes,
 * shows its track's title and description; the current track's row is highlighted.
 */
public class PlaylistAdapter extends BaseAdapter {

	/**
	 * Alpha 0x40 of 0xFF makes the highlight about a quarter opaque.
	 */
	private static final int CURRENT_ROW_COLOR = Color.argb(0x40, 0x33, 0x99, 0xFF);

	private final LayoutInflater inflater;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Without this the list keeps showing rows of the old playlist.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public AudioItem getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Passing false keeps the new row unattached; the list view adds it itself, while the
		// parent still supplies its layout parameters.
		View row = convertView != null ? convertView : inflater.inflate(rowLayout, parent, false);
		AudioItem item = getItem(position);
		((TextView) row.findViewById(R.id.title)).setText(item == null ? "" : item.getTitle());
		((TextView) row.findViewById(R.id.description)).setText(item == null ? "" : item.getDescription());
		// Both colours are set each time because a recycled row may still carry another position's
		// highlight.
		row.setBackgroundColor(playlist.isCurrentIndex(position) ? CURRENT_ROW_COLOR : Color.TRANSPARENT);
		return row;
	}
}
