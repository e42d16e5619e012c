package com.Cydarex.Parton.Songs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its texts, where its audio is and what kind of media it is.
 */
public class AudioItem
  implements Parcelable
{
  /** The kinds of track, as the track types array names them. */
  public enum MediaType
  {
    LOCAL_FILE, REMOTE_FILE, LIVE_STREAM;

    public boolean isLive()
    {
      return this == LIVE_STREAM;
    }
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
  {
    @Override
    public AudioItem createFromParcel(Parcel in)
    {
      // Reads in writeToParcel's order: url, title, description, type name, then album, artist and
      // year.
      AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), MediaType.valueOf(in.readString()));
      item.album = in.readString();
      item.artist = in.readString();
      item.year = in.readString();
      return item;
    }

    @Override
    public AudioItem[] newArray(int size)
    {
      return new AudioItem[size];
    }
  };

  public String url;
  public String title;
  public String description;
  public String album = "";
  public String artist = "";
  public String year = "";
  public MediaType mediaType;

  public AudioItem(String url, String title, String description, MediaType mediaType)
  {
    this.url = url;
    this.title = title;
    this.description = description;
    this.mediaType = mediaType;
  }

  static AudioItem empty()
  {
    return new AudioItem("", "", "", MediaType.LOCAL_FILE);
  }

  static boolean sameItem(AudioItem a, AudioItem b)
  {
    return Equality.equal(a, b);
  }

  /** The url without surrounding blanks and trailing slashes, for comparing two urls. */
  static String normalizeUrl(String url)
  {
    String normalized = url.trim();
    while (normalized.endsWith("/"))
    {
      normalized = normalized.substring(0, normalized.length() - 1);
    }
    return normalized;
  }

  /** A live stream: its url is part of what is shared about it. */
  public boolean isStream()
  {
    return mediaType.isLive();
  }

  /** Audio fetched over http(s), which the download cache can keep. */
  public boolean isCacheable()
  {
    String lower = url.toLowerCase();
    return lower.startsWith("http://") || lower.startsWith("https://");
  }

  /** A file packaged in the app's assets. */
  public boolean isLocalAsset()
  {
    return mediaType == MediaType.LOCAL_FILE;
  }

  @Override
  public boolean equals(Object other)
  {
    if (!(other instanceof AudioItem))
    {
      return false;
    }
    AudioItem item = (AudioItem) other;
    return Equality.equal(url, item.url) && Equality.equal(title, item.title) && Equality.equal(description, item.description)
        && Equality.equal(album, item.album) && Equality.equal(artist, item.artist) && Equality.equal(year, item.year)
        && mediaType == item.mediaType;
  }

  @Override
  public int hashCode()
  {
    // Only url is hashed; items equal by equals share the url and so the hash.
    return url != null ? url.hashCode() : 0;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags)
  {
    out.writeString(url);
    out.writeString(title);
    out.writeString(description);
    // Sent as the constant's name; createFromParcel turns it back with valueOf.
    out.writeString(mediaType.name());
    out.writeString(album);
    out.writeString(artist);
    out.writeString(year);
  }
}
