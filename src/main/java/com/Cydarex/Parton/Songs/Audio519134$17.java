package com.Cydarex.Parton.Songs;

final class Audio519134$17
  implements TrackTagsListener
{
  final Audio519134 activity;
  final AudioItem item;

  Audio519134$17(Audio519134 paramAudio519134, AudioItem paramAudioItem)
  {
    this.activity = paramAudio519134;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTagsLoaded(TrackTags paramTrackTags)
  {
    // Dismisses dialog 3 before dialog 2 shows the loaded tags.
    this.activity.removeDialog(3);
    Audio519134.access$5000(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    if (paramTrackTags != null)
    {
      this.activity.trackInfoArtist = paramTrackTags.artist;
      this.activity.trackInfoAlbum = paramTrackTags.album;
      this.activity.trackInfoYear = paramTrackTags.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio519134.access$4700(this.activity);
    this.activity.showingTrackInfo = true;
    Audio519134.access$5300(this.activity);
    this.activity.showDialog(2);
  }
}
