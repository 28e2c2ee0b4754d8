/*
 * Backs a RecyclerView with a Playlist that can be swapped at any time, and reports zero rows
 * while none is set. Each row is inflated from the layout id given to the constructor, then bound
 * to its title, description and activated state from the playlist. Each holder passes taps and
 * context-menu creation to the two listeners, with the holder's current adapter position.
 */
package com.mivorio.dev905565.app1037057;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each in the screen's row layout, with the current track's row
 * activated. A tap goes to the click listener; a long press opens the row's context menu, which the
 * menu listener fills.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

	interface OnItemClickListener {
		void onItemClick(int position);
	}

	interface ItemMenuListener {
		void onCreateItemMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final ItemMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	TrackListAdapter(Context context, OnItemClickListener clickListener, ItemMenuListener menuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/**
	 * Swapping redraws every row; null is allowed and empties the list.
	 */
	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * Null when no playlist is set.
	 */
	AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		// Called only for positions below getItemCount, which is zero without a playlist, so
		// playlist is non-null here.
		AudioItem item = playlist.getItem(position);
		// Falls back to the uri when the title is null or empty.
		holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		holder.description.setText(item.description);
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}

	final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		TrackViewHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition is the row's position at this moment and can be NO_POSITION (-1)
			// while the adapter is updating; listeners receive it unchecked.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onCreateItemMenu(menu, getAdapterPosition());
		}
	}
}
