/*
 * Binds each episode of the current playlist to an inflated episode_row view and shows the cache
 * state label for its uri. Each row's holder is its own click and context-menu listener, and
 * forwards the row's adapter position to the two listener interfaces. The playlist and the cache
 * service can both be swapped after construction. Each swap redraws every row, and a null playlist
 * shows an empty list.
 */
package com.mivorio.dev468896.app479696;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist's episodes: title, description and the cache state of each. A tap opens the
 * episode, a long press builds its context menu; both go to the listeners.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.EpisodeHolder> {

    public interface EpisodeClickListener {
        void openEpisode(int index);
    }

    public interface EpisodeMenuListener {
        void populateEpisodeMenu(ContextMenu contextMenu, int trackIndex);
    }

    final class EpisodeHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView cacheState;

        EpisodeHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.episode_title);
            description = (TextView) itemView.findViewById(R.id.episode_description);
            cacheState = (TextView) itemView.findViewById(R.id.episode_cache_state);
            // The holder is registered as both listeners once, when it is created, so binding a
            // row later attaches no new listener objects.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time rather than captured at bind time, so it stays
            // right after rows are inserted or removed.
            clickListener.openEpisode(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.populateEpisodeMenu(menu, getAdapterPosition());
        }
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final EpisodeMenuListener menuListener;
    private Playlist playlist;
    /**
     * Not final because setCacheService replaces it; onBindViewHolder reads it on each bind.
     */
    private AudioCacheController cacheService;

    public EpisodeAdapter(Context context, EpisodeClickListener clickListener,
            EpisodeMenuListener menuListener, Playlist playlist, AudioCacheController cacheService) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheService = cacheService;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist may differ in size and content, so every row is rebound rather than a
        // range.
        notifyDataSetChanged();
    }

    /**
     * Without a cache service (null) the rows show no cache state.
     */
    public void setCacheService(AudioCacheController cacheService) {
        this.cacheService = cacheService;
        notifyDataSetChanged();
    }

    /** The episode at position, null when there is none. */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public EpisodeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.episode_row, parent, false);
        return new EpisodeHolder(view);
    }

    @Override
    public void onBindViewHolder(EpisodeHolder holder, int position) {
        AudioItem item = getItem(position);
        // With no item the views are left as they are, so a recycled row keeps the text of its
        // previous episode.
        if (item == null) {
            return;
        }
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A NONE status gives an empty label, the same text as having no cache service.
        String label = (cacheService != null) ? cacheService.getStatus(item.uri).getLabel(context) : "";
        holder.cacheState.setText(label);
    }

    @Override
    public int getItemCount() {
        // Zero rows when there is no playlist, so onBindViewHolder and getItem are not reached for
        // it.
        return (playlist != null) ? playlist.getSize() : 0;
    }
}
