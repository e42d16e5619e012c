package com.Cydarex.Parton.Songs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification sound or alarm: adds an entry in the shared
 * folder for that kind of sound to the MediaStore, copies its audio into it and sets it as the
 * default of its type. The outcome is broadcast as RINGTONE_SET or as ERROR with a message; a
 * failed request leaves no entry behind and the default unchanged.
 */
public class SetRingtoneService
  extends IntentService
{
  public SetRingtoneService()
  {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    AudioItem item = intent.getParcelableExtra("com.Cydarex.Parton.Songs.SetRingtoneService.AUDIO_ITEM");
    String folder = intent.getStringExtra("com.Cydarex.Parton.Songs.SetRingtoneService.AUDIO_FOLDER");
    // With no type given, the track becomes the ringtone.
    int type = intent.getIntExtra("com.Cydarex.Parton.Songs.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    // Each type has its own shared folder, name and MediaStore flag.
    String directory;
    int nameId;
    String flag;
    switch (type)
    {
      case RingtoneManager.TYPE_RINGTONE:
        directory = Environment.DIRECTORY_RINGTONES;
        nameId = R.string.ringtone;
        flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        directory = Environment.DIRECTORY_NOTIFICATIONS;
        nameId = R.string.notification_sound;
        flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        break;
      case RingtoneManager.TYPE_ALARM:
        directory = Environment.DIRECTORY_ALARMS;
        nameId = R.string.alarm_sound;
        flag = MediaStore.Audio.AudioColumns.IS_ALARM;
        break;
      default:
        // An unknown type throws before anything is inserted.
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    String typeName = getString(nameId);
    ContentValues values = new ContentValues();
    // The copy keeps the name of the track's file.
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.url).getLastPathSegment());
    values.put(MediaStore.MediaColumns.TITLE, item.title);
    // An extension that is not recognised gives a null MIME type.
    values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.url)));
    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
    values.put(flag, true);
    Uri uri = null;
    try
    {
      uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
      // A null uri means the insert was refused, and it is reported below as a register error.
      if (uri != null)
      {
        copyAudio(item, folder, uri);
        // The default is set only after the copy has finished.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
      }
    }
    catch (IOException e)
    {
      // Only copyAudio throws IOException, so uri is set here.
      e.printStackTrace();
      // A partly written entry is removed.
      getContentResolver().delete(uri, null, null);
      broadcastError(getString(R.string.ringtone_error_copy, item.title, typeName));
      return;
    }
    catch (RuntimeException e)
    {
      // The MediaStore or the settings refused: the entry goes and the default stays as it was.
      e.printStackTrace();
      if (uri != null)
      {
        getContentResolver().delete(uri, null, null);
        // Clearing uri makes the check below report the register error.
        uri = null;
      }
    }
    if (uri == null)
    {
      broadcastError(getString(R.string.ringtone_error_register, item.title, typeName));
      return;
    }
    Intent result = new Intent("com.Cydarex.Parton.Songs.SetRingtoneService.RINGTONE_SET");
    result.addCategory("android.intent.category.DEFAULT");
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }

  /**
   * Copies the packaged asset, under the playlist's folder when one is set, or what a remote
   * track's url serves into the MediaStore entry.
   */
  private void copyAudio(AudioItem item, String folder, Uri uri)
    throws IOException
  {
    HttpURLConnection connection = null;
    InputStream in;
    // A folder that is null or "" means the asset path is just the url; otherwise "tracks" and
    // "a.mp3" become "tracks/a.mp3".
    if (item.isLocalAsset())
    {
      in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
    }
    else
    {
      connection = (HttpURLConnection) new URL(item.url).openConnection();
      // A server that does not answer ends the request instead of holding it forever.
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      in = connection.getInputStream();
    }
    try
    {
      OutputStream out = getContentResolver().openOutputStream(uri);
      try
      {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1)
        {
          out.write(buffer, 0, count);
        }
      }
      finally
      {
        out.close();
      }
    }
    finally
    {
      // The input closes even when opening or writing the output fails.
      in.close();
      if (connection != null)
      {
        connection.disconnect();
      }
    }
  }

  private void broadcastError(String message)
  {
    Intent result = new Intent("com.Cydarex.Parton.Songs.SetRingtoneService.ERROR");
    result.addCategory("android.intent.category.DEFAULT");
    result.putExtra("com.Cydarex.Parton.Songs.SetRingtoneService.ERROR_MESSAGE", message);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }
}
