package com.Cydarex.Parton.Songs;

final class ShoutcastInfoCallback
  implements TrackInfoTask.Callback
{
  final Audio519134 activity;
  final AudioItem item;

  ShoutcastInfoCallback(Audio519134 paramAudio519134, AudioItem paramAudioItem)
  {
    this.activity = paramAudio519134;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onInfoLoaded(ShoutcastInfo paramShoutcastInfo)
  {
    this.activity.showTrackInfo(this.item, paramShoutcastInfo);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 record the URL as failed; other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.activity.lastFailedUrl = paramString;
    }
  }
}
