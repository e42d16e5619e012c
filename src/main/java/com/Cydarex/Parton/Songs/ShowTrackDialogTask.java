/*
 * Shows track info built only from the item's title and description, with artist, album, year and
 * shoutcast blanked and the scroll reset. Before showing dialog 2 it closes dialog 3 and clears
 * the current task and pending item.
 */
package com.Cydarex.Parton.Songs;

final class ShowTrackDialogTask
  implements Runnable
{
  final Audio519134 activity;
  final AudioItem item;

  ShowTrackDialogTask(Audio519134 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.currentTask = null;
    this.activity.pendingItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
