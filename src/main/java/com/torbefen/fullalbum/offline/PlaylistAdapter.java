/*
 * Shows a Playlist in a RecyclerView. The row count and each row's contents come from the playlist
 * the adapter holds, and setPlaylist swaps that playlist and redraws every row. Each holder gets
 * its listeners once, when it is created, and they read the holder's position only when the event
 * fires, so a recycled row reports the position it shows now.
 */
package com.torbefen.fullalbum.offline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each track's title and description, the current track in bold on a
 * highlight. A tap tells the click listener; a long press opens the row's context menu, which the
 * long-click listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface OnTrackClickListener {
		void onTrackClick(int position);
	}

	public interface OnTrackLongClickListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	/**
	 * Holds the two text views of one row; the inflated layout must contain android.R.id.text1 and
	 * text2.
	 */
	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		ViewHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(android.R.id.text1);
			description = (TextView) row.findViewById(android.R.id.text2);
		}
	}

	private final Context context;
	private final OnTrackClickListener clickListener;
	private final OnTrackLongClickListener longClickListener;
	private final int layoutRes;
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackLongClickListener longClickListener,
			Playlist playlist, int layoutRes) {
		this.context = context;
		this.clickListener = clickListener;
		this.longClickListener = longClickListener;
		this.playlist = playlist;
		this.layoutRes = layoutRes;
	}

	/**
	 * A null playlist is allowed: getItemCount then returns 0, so no row is bound.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The AudioItem at position, or null. */
	public Object getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The row is inflated without attaching it to parent, because the RecyclerView adds it
		// itself.
		final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(layoutRes, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
				// removed or a data change is not yet laid out, so the listener must accept -1.
				clickListener.onTrackClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				longClickListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// Bound only for positions below getItemCount, so playlist is non-null here and getItem
		// returns an item.
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentTrack(position);
		holder.title.setText(item.title);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		// Rows that are not current get 0, so a recycled row that once showed the current track
		// loses its highlight; the typeface is reset the same way.
		holder.itemView.setBackgroundColor(current ? 0x333F51B5 : 0);
	}
}
