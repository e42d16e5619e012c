/*
 * Binds playlist positions to rows of audio_list_row and passes user input on: a tap goes to the
 * click listener with the position, and a long press builds a context menu from the screen's items
 * followed by playback and download actions, chosen by the track's kind and by whether it is the
 * current track. Swapping the playlist through setPlaylist redraws every row, and a null playlist
 * shows no rows.
 */
package com.Cydarex.Parton.Songs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of the track list: each shows its track's title, the current track marked. A tap plays
 * the track; a long press opens its context menu.
 */
public class AudioListAdapter
  extends RecyclerView.Adapter<AudioListAdapter.TrackHolder>
{
  public interface AdapterItemClickListener
  {
    void onTrackSelected(int position);
  }

  public interface AdapterContextMenuListener
  {
    void onItemContextMenu(ContextMenu menu, int position);
  }

  static class TrackHolder
    extends RecyclerView.ViewHolder
  {
    /**
     * The view is looked up once per row view, not on every bind.
     */
    final TextView title;

    TrackHolder(View itemView)
    {
      super(itemView);
      this.title = (TextView) itemView.findViewById(R.id.row_title);
    }
  }

  private final Context context;
  private final AdapterItemClickListener clickListener;
  private final AdapterContextMenuListener contextMenuListener;
  /**
   * Package-visible and may be null; getItemCount treats null as an empty list.
   */
  Playlist playlist;

  public AudioListAdapter(Context context, AdapterItemClickListener clickListener, AdapterContextMenuListener contextMenuListener, Playlist playlist)
  {
    this.context = context;
    this.clickListener = clickListener;
    this.contextMenuListener = contextMenuListener;
    this.playlist = playlist;
  }

  void setPlaylist(Playlist playlist)
  {
    this.playlist = playlist;
    // All rows are redrawn, since any position may now hold another track or a different current
    // mark.
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount()
  {
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    return new TrackHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_row, parent, false));
  }

  @Override
  public void onBindViewHolder(TrackHolder holder, final int position)
  {
    holder.title.setText(playlist.itemAt(position).title);
    // 0 is transparent, so a recycled row that showed the current track loses the mark.
    holder.itemView.setBackgroundColor(playlist.isCurrentTrack(position) ? context.getResources().getColor(R.color.current_track, null) : 0);
    // Both listeners capture the position this row was bound with.
    holder.itemView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        clickListener.onTrackSelected(position);
      }
    });
    holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
    {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
      {
        addContextMenuItems(menu, position);
      }
    });
  }

  /**
   * The screen's items, then the adapter's own: the group id is the action (11 download and play,
   * 12 download, 13 cancel download, 19 delete download, 14 play, 16 pause, 17 stop, 18 restart),
   * the item id the track's position.
   */
  private void addContextMenuItems(ContextMenu menu, int position)
  {
    // The screen adds its own items first, even when the track is missing.
    contextMenuListener.onItemContextMenu(menu, position);
    AudioItem item = playlist.itemAt(position);
    if (item == null)
    {
      return;
    }
    // Example: an https url of a remote file gets the four download rows, while an https live
    // stream gets none, and so does a url that is not http(s).
    if (item.isCacheable() && !item.mediaType.isLive())
    {
      menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
      menu.add(12, position, 0, R.string.audio_context_menu_download);
      menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
      menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
    }
    menu.add(14, position, 0, R.string.audio_context_menu_play);
    // Only the current track's row gets pause, stop and restart; other rows offer play alone.
    if (playlist.isCurrentTrack(position))
    {
      menu.add(16, position, 0, R.string.audio_context_menu_pause);
      menu.add(17, position, 0, R.string.audio_context_menu_stop);
      menu.add(18, position, 0, R.string.audio_context_menu_restart);
    }
  }
}
