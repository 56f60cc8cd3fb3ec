/*
 * Adapts a Playlist to RecyclerView rows inflated from a layout chosen by the screen. Binding
 * reads the item at the position for its texts and compares the position with the playlist's
 * current index and playback state to pick the state icon. Clicks and context-menu creation go to
 * the screen's listeners with the row position; setPlaylist swaps the list and redraws every row.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per playlist item: title (the uri when the title is empty), description, and a play or
 * pause icon on the current row while the playlist is playing or paused. A click plays the row's
 * track; a long press opens the row's context menu, filled by the screen.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onTrackClicked(int index);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Layout of each row; it must contain the audio_row_state, audio_row_title and
     * audio_row_description views that ViewHolder looks up.
     */
    private final int rowLayoutRes;
    /**
     * May be null, in which case the list shows no rows.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                            Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the whole list may differ.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        // Rows are bound only for positions below this count, so binding can use playlist without
        // a null check.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        AudioItem item = getItem(position);
        // An empty or null title falls back to the uri, so a track with title "" shows its uri.
        String title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        holder.title.setText(title);
        if (item.description != null && item.description.length() > 0) {
            holder.description.setText(item.description);
            holder.description.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so a row without a description leaves no space for it.
            holder.description.setVisibility(View.GONE);
        }
        // The state comes from the playlist, which the player service writes, so icons change only
        // when the rows are bound again.
        AudioService.PlaybackState state = playlist.playbackState;
        // Preparing shows the play icon too, so the row is marked as soon as a track is chosen.
        if (position == playlist.getCurrentIndex() && (state == AudioService.PlaybackState.Preparing
                || state == AudioService.PlaybackState.Playing)) {
            holder.state.setImageResource(android.R.drawable.ic_media_play);
            holder.state.setVisibility(View.VISIBLE);
        } else if (position == playlist.getCurrentIndex() && state == AudioService.PlaybackState.Paused) {
            holder.state.setImageResource(android.R.drawable.ic_media_pause);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // Needed because row views are reused: a recycled row that showed an icon would
            // otherwise keep it.
            holder.state.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes on the position this row was bound with; the screen looks up the track by
                // that index.
                clickListener.onTrackClicked(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // The screen fills the menu for this index; registering the listener is what lets
                // a long press open the menu.
                menuListener.onCreateTrackContextMenu(menu, position);
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView state;
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            state = (ImageView) itemView.findViewById(R.id.audio_row_state);
            title = (TextView) itemView.findViewById(R.id.audio_row_title);
            description = (TextView) itemView.findViewById(R.id.audio_row_description);
        }
    }
}
