package com.Cydarex.Parton.Songs;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's statistics from its SHOUTcast server's status page, /7.html at the
 * stream's scheme, host and port. A failure is reported with the stream's url and a code, then
 * ShoutcastInfo.none() is handed on. A cancelled lookup hands on nothing.
 */
final class ShoutcastInfoLoader
  extends AsyncTask<String, Void, ShoutcastInfo>
  implements PendingTask
{
  private final TrackInfoTask.Callback callback;
  private String url;
  /**
   * Zero means no failure. It is set on the background thread and read in onPostExecute, which
   * runs after doInBackground returns.
   */
  private int errorCode;

  ShoutcastInfoLoader(TrackInfoTask.Callback callback)
  {
    this.callback = callback;
  }

  @Override
  protected ShoutcastInfo doInBackground(String... urls)
  {
    // Only the first url is used; any others are ignored.
    this.url = urls[0];
    String page;
    try
    {
      URL stream = new URL(this.url);
      // The status page sits at the server root, whatever path the stream url has. getPort() gives
      // -1 when the url names no port, which keeps the scheme's default.
      HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
      try
      {
        // SHOUTcast serves the status page only to browsers; other clients get the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // Any status but 200 is a bad response, and no body is read.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
        {
          this.errorCode = TrackInfoTask.BAD_RESPONSE;
          return ShoutcastInfo.none();
        }
        page = read(connection.getInputStream());
      }
      finally
      {
        // Runs on every path, including the early return for a status other than 200.
        connection.disconnect();
      }
    }
    catch (IOException e)
    {
      this.errorCode = TrackInfoTask.NO_CONNECTION;
      return ShoutcastInfo.none();
    }
    // Parsed after the connection is closed, so a malformed page never holds it open.
    ShoutcastInfo info = parse(page);
    if (info == null)
    {
      this.errorCode = TrackInfoTask.BAD_RESPONSE;
      return ShoutcastInfo.none();
    }
    return info;
  }

  @Override
  protected void onPostExecute(ShoutcastInfo info)
  {
    // onError comes first, so the failure is recorded before onInfoLoaded gets
    // ShoutcastInfo.none().
    if (this.errorCode != 0)
    {
      this.callback.onError(this.url, this.errorCode);
    }
    this.callback.onInfoLoaded(info);
  }

  private static String read(InputStream in)
    throws IOException
  {
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int count;
      while ((count = in.read(buffer)) != -1)
      {
        out.write(buffer, 0, count);
      }
      // Decoded as UTF-8 whatever charset the server names.
      return out.toString("UTF-8");
    }
    finally
    {
      in.close();
    }
  }

  /**
   * The body of the page is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
   * UNIQUELISTENERS,BITRATE,SONGTITLE; the song title may itself hold commas. Null when the page
   * is not in that form.
   */
  private static ShoutcastInfo parse(String page)
  {
    int start = page.indexOf("<body>");
    int end = page.indexOf("</body>");
    // indexOf finds only the first of each tag. end < start rejects a page whose closing tag comes
    // before its opening one.
    if (start < 0 || end < start)
    {
      return null;
    }
    // The limit of 7 keeps commas in the title inside the last field: "12,1,40,500,30,128,Song,
    // Part 2" gives the title "Song, Part 2".
    String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
    if (fields.length < 7)
    {
      return null;
    }
    ShoutcastInfo info = new ShoutcastInfo();
    try
    {
      info.currentListeners = Integer.parseInt(fields[0].trim());
      info.online = Integer.parseInt(fields[1].trim());
      info.peakListeners = Integer.parseInt(fields[2].trim());
      info.maxListeners = Integer.parseInt(fields[3].trim());
      info.uniqueListeners = Integer.parseInt(fields[4].trim());
      info.bitrate = Integer.parseInt(fields[5].trim());
    }
    catch (NumberFormatException e)
    {
      return null;
    }
    // The numbers are trimmed, but the title is kept as sent.
    info.songTitle = fields[6];
    return info;
  }
}
