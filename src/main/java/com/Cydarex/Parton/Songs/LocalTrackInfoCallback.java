/*
 * Receives a local track's tags and fills the activity's track-info fields: artist, album and year
 * come from the tags, title and description come from the item, and the shoutcast text is blank.
 * It clears the current task and pending item, resets the scroll, and replaces dialog 3 with
 * dialog 2.
 */
package com.Cydarex.Parton.Songs;

final class LocalTrackInfoCallback
  implements TrackTagsListener
{
  final Audio519134 activity;
  final AudioItem item;

  LocalTrackInfoCallback(Audio519134 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTagsLoaded(TrackTags tags)
  {
    this.activity.removeDialog(3);
    this.activity.currentTask = null;
    this.activity.trackInfoTitle = this.item.title;
    // With null tags the fields are set to empty strings, so values from a previous track are not
    // shown.
    if (tags != null)
    {
      this.activity.trackInfoArtist = tags.artist;
      this.activity.trackInfoAlbum = tags.album;
      this.activity.trackInfoYear = tags.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.pendingItem = null;
    this.activity.showDialog(2);
  }
}
