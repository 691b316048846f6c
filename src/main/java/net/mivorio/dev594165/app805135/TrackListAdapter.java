/*
 * Reads its items straight from the Playlist on every count and bind call, so a replaced playlist
 * only shows after setPlaylist notifies the view. Click and menu listeners are attached once per
 * created holder and ask for the holder's position when they fire, so recycled rows report the
 * track they show at that moment; either listener may be null and is then not attached.
 */
package net.mivorio.dev594165.app805135;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * List of a playlist's tracks, one row per item (title and description) from the row layout it is
 * given. The current track's row is activated, which its background shows. A tap reports the track to the
 * TrackClickListener; a long press opens the row's context menu, filled by the TrackMenuListener.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    /** Told which track was tapped. */
    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    /** Fills the context menu of a long-pressed track. */
    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int trackIndex);
    }

    /** One row: its title and description views. */
    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null; the list is then empty.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the old and new playlists are not compared.
        notifyDataSetChanged();
    }

    /** The item at the position, null when there is none. */
    public AudioItem getItem(int position) {
        // Playlist.getItem decides what an out-of-range position gives.
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The holder is final so the listeners below can read its current position later instead
        // of the one it had when made.
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
        if (clickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when tapped, not when bound; during a pending change it
                    // can be RecyclerView.NO_POSITION, -1.
                    clickListener.onTrackClick(holder.getAdapterPosition());
                }
            });
        }
        if (menuListener != null) {
            // Setting this listener also makes the row long-clickable, which is what opens the
            // menu.
            holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    menuListener.onCreateTrackMenu(menu, holder.getAdapterPosition());
                }
            });
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A row layout without these ids leaves the view null, so each one is set only when
        // present.
        if (holder.title != null)
            holder.title.setText((item != null) ? item.title : null);
        if (holder.description != null)
            holder.description.setText((item != null) ? item.description : null);

        // Set both ways so a recycled row that was current loses the mark.
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        // The row layout's background marks an activated row.
        holder.itemView.setActivated(current);
    }
}
