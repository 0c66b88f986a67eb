/*
 * Reads every row straight from the Playlist it holds, so a change to the list, its current index
 * or its playbackState shows only after setPlaylist or another notify call. Each RowHolder
 * registers itself on its row view as click and context-menu listener, and passes the row's
 * adapter position to the two listeners given to the constructor.
 */
package com.evretec.cartoon.sounds;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows a sound's title; the current row is highlighted, and carries
 * a play mark while it plays. A tap reports the row, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void onCreateContextMenu(ContextMenu menu, int index);
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;

        RowHolder(View view)
        {
            super(view);
            // text1 is the single TextView in the platform row layout used in onCreateViewHolder.
            title = (TextView) view.findViewById(android.R.id.text1);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // getAdapterPosition can be NO_POSITION (-1) while a row is being removed or before
            // layout settles; the listener receives that value unchanged.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * May be null; getItem and getItemCount then behave as for an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist)
    {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public AudioItem getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Redraws every row, since the new list may differ in size and current track.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The platform's simple_list_item_activated_1 row has one TextView and changes its
        // background while the row is activated, which is how the current row is highlighted.
        return new RowHolder(inflater.inflate(android.R.layout.simple_list_item_activated_1, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        // RecyclerView binds only positions below getItemCount, so here the playlist is set and
        // getItem is not null.
        boolean current = playlist.isCurrentIndex(position);
        boolean playing = current && playlist.playbackState == AudioService.State.PLAYING;
        holder.title.setText(playlist.getItem(position).title);
        holder.itemView.setActivated(current);
        // A resource id of 0 clears the drawable, so a rebound row that no longer plays loses its
        // mark; the icon sits to the left of the title.
        holder.title.setCompoundDrawablesWithIntrinsicBounds(playing ? android.R.drawable.ic_media_play : 0, 0, 0, 0);
    }
}
