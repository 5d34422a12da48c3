/*
 * Binds each Playlist entry to a row view. The subtitle takes a state from the shared cache map
 * "audio_cache.dat", and the row of the current track is marked while it plays or is paused. Rows
 * read playlist.playerState, which AudioService keeps updated, and the cache state only when
 * bound, so they show both as of their last bind. Taps and long presses reach the two listeners
 * with the adapter position.
 */
package com.mivorio.dev889531.app1024753;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a radio screen's playlist. A tap plays the row's track; a long press opens the
 * context menu: the screen's own items first, then the playback and cache items (groups 11 to 19,
 * item id = row position) that the screen's onContextItemSelected handles.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * The same file name that AudioService reads cached files and stores progress under.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutResId;
    private Playlist playlist;

    public AudioListAdapter(Context c, ItemClickListener click, ContextMenuListener menu, Playlist playlist, int rowLayoutResId)
    {
        this.context = c;
        this.clickListener = click;
        this.menuListener = menu;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * Replaces the whole list and rebinds every row.
     */
    public void setPlaylist(Playlist p)
    {
        playlist = p;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position)
    {
        // A negative or out-of-range position gives null, which callers treat as no item.
        if (playlist == null || position < 0 || position >= playlist.size())
        {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);
        // Adds the divider only when the view has no decoration yet, so attaching again does not
        // stack a second one.
        if (recyclerView.getItemDecorationCount() == 0)
        {
            recyclerView.addItemDecoration(
                new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        AudioItem item = getItem(position);
        if (item == null)
        {
            return;
        }
        // A track without a title shows its URI.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);

        String subtitle = item.description != null ? item.description : "";
        CacheItem cache = cacheItem(item);
        String stateText = null;
        // Downloading wins over cached when both apply.
        if (cache.state == CacheItem.CacheState.QUEUED || cache.state == CacheItem.CacheState.DOWNLOADING)
        {
            stateText = context.getString(R.string.row_state_downloading);
        }
        else if (cache.cached)
        {
            stateText = context.getString(R.string.row_state_cached);
        }
        if (stateText != null)
        {
            // Example: description "Jazz" and a cached file give "Jazz · " followed by the cached
            // text; with no description only the state text is shown.
            subtitle = subtitle.length() > 0 ? subtitle + " · " + stateText : stateText;
        }
        holder.subtitle.setText(subtitle);

        AudioService.PlaybackState playerState = playlist.playerState;
        // Only the current row is activated, and only while Playing or Paused.
        holder.icon.setActivated(playlist.isCurrentIndex(position)
            && (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Paused));
    }

    private static CacheItem cacheItem(AudioItem item)
    {
        // Until the cache file is registered there is no map, so every row reads as neither cached
        // nor downloading.
        AudioCacheMap map = AudioCacheService.findMap(CACHE_FILENAME);
        return map != null ? map.getItem(item.uri) : CacheItem.empty();
    }

    class ViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener, SelectiveDividerItemDecoration.Selectable
    {
        final TextView title;
        final TextView subtitle;
        final ImageView icon;

        ViewHolder(View itemView)
        {
            super(itemView);
            title = (TextView)itemView.findViewById(R.id.row_title);
            subtitle = (TextView)itemView.findViewById(R.id.row_subtitle);
            icon = (ImageView)itemView.findViewById(R.id.row_icon);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the layout changes;
            // the listener gets the value unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
        {
            int position = getAdapterPosition();
            // The screen's items go in first. The listener also receives -1 for a row without a
            // position; getItem then returns null and nothing more is added.
            menuListener.onCreateItemContextMenu(menu, position);

            AudioItem item = getItem(position);
            if (item == null)
            {
                return;
            }
            CacheItem cache = cacheItem(item);
            boolean downloading = cache.state == CacheItem.CacheState.QUEUED
                || cache.state == CacheItem.CacheState.DOWNLOADING;
            boolean current = playlist.isCurrentIndex(position);

            // Both entries show the same label; only the group differs, 14 for a cached file and
            // 15 otherwise.
            if (cache.cached)
            {
                menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
            }
            else
            {
                menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
            }
            if (current && playlist.playerState == AudioService.PlaybackState.Playing)
            {
                menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
            }
            // Stop appears for the current row whenever it is Preparing, Playing or Paused.
            if (current && playlist.playerState != AudioService.PlaybackState.Stopped)
            {
                menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
            }
            // The download entries need a REMOTE track that has no file and no download queued or
            // running.
            if (item.isDownloadable() && !item.type.isLiveStream() && !cache.cached && !downloading)
            {
                menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
            }
            if (downloading)
            {
                menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            }
            // Reset position is offered for every REMOTE track, cached or not.
            if (item.isDownloadable())
            {
                menu.add(18, position, Menu.NONE, R.string.audio_context_menu_reset_position);
            }
            if (cache.cached)
            {
                menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
            }
        }

        @Override
        public boolean isSelected()
        {
            // Tells SelectiveDividerItemDecoration which row is the current one.
            return playlist != null && playlist.isCurrentIndex(getAdapterPosition());
        }
    }
}
