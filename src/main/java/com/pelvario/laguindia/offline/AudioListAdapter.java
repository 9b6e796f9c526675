/*
 * Adapter that draws a Playlist into RecyclerView rows and forwards row gestures to the screen. It
 * reads the playlist live: count, items, current index and playerState all come from the Playlist
 * at bind time. A screen must therefore call setPlaylist, or a notify method, after any of them
 * changes. Listeners are attached once per holder and read the position when the gesture happens,
 * so recycled rows report the right track.
 */
package com.pelvario.laguindia.offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist in a RecyclerView, one row per track in playlist order, with the given row
 * layout (ids row_title, row_description and row_state). The current track's row shows a mark for
 * the playlist's play state. A tap goes to the TrackClickListener, a long press opens the context
 * menu through the TrackMenuListener; both get the row's playlist position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    /**
     * Receives a tap on a row.
     */
    public interface TrackClickListener {
        /**
         * @param position the row's playlist position, -1 if the row has none
         */
        void onItemClick(int position);
    }

    /**
     * Fills the context menu of a long-pressed row.
     */
    public interface TrackMenuListener {
        /**
         * @param position the row's playlist position, -1 if the row has none
         */
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Looks the three views up once per inflated row, so each bind only sets text, visibility and
     * the image.
     */
    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null; with no playlist the list shows no rows and getItem returns null.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Shows another playlist (or the same one changed) in the rows.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds every row, which also moves the current-track mark.
        notifyDataSetChanged();
    }

    /**
     * @return the track at the playlist position, null if there is none
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition is read at tap time, not captured at bind time; it is
                // NO_POSITION (-1) while the row is being removed or before a pending layout.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // menuInfo is ignored; the adapter position is the only context handed to the
                // listener.
                menuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, which is zero without a playlist,
        // so playlist is non-null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE lets a row without a description collapse to the title alone.
        holder.description.setVisibility(item.description != null && item.description.length() > 0
                ? View.VISIBLE : View.GONE);
        // Only the bound row is compared with the current index. When the current track changes,
        // both the old and the new row need rebinding.
        if (position == playlist.getCurrentIndex()) {
            holder.state.setImageResource(stateMark(playlist.playerState));
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space so titles stay aligned across rows. Setting it here
            // also clears a mark left on a recycled row.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * @return the mark of the current track: playing (also while preparing), paused, or stopped
     */
    static int stateMark(AudioService.PlaybackState state) {
        // Preparing shares the playing mark; Stopped falls to the default and shows
        // ic_row_current.
        switch (state) {
            case Playing:
            case Preparing:
                return R.drawable.ic_row_playing;
            case Paused:
                return R.drawable.ic_row_paused;
            default:
                return R.drawable.ic_row_current;
        }
    }
}
