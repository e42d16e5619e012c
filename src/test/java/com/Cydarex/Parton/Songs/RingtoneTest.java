/*
 * Drives the screen's long-press menu entries that make a track the default ringtone, notification
 * sound or alarm sound, then checks the system settings and the service's result broadcasts. Each
 * test opens a fresh Audio519134 with external storage mounted and a receiver that collects
 * RINGTONE_SET and ERROR broadcasts from SetRingtoneService. The tests grant or withhold the
 * storage permission and the write-settings app op, answer the resulting dialogs and permission
 * requests, and read the default sound URIs through RingtoneManager. Refusals are checked through
 * toasts and by checking that no service was started.
 */
package com.Cydarex.Parton.Songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
  /**
   * The storage permission name, which each test grants, withholds or answers as its case needs.
   */
  private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Whole result intents in arrival order. Tests read or remove entry 0 to see the answer to the
   * latest request.
   */
  private final List<Intent> broadcasts = new ArrayList<>();
  private Host host;
  private Audio519134 activity;

  @Before
  public void openScreen()
  {
    // Storage starts out mounted, and the refusal test unmounts it to reach the no-storage case.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    IntentFilter filter = new IntentFilter("com.Cydarex.Parton.Songs.SetRingtoneService.RINGTONE_SET");
    filter.addAction("com.Cydarex.Parton.Songs.SetRingtoneService.ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        broadcasts.add(intent);
      }
    }, filter);
    host = new Host();
    // The screen opens after the receiver is registered and before any permission is granted, so
    // each test sets its permissions afterwards.
    activity = Robolectric.buildActivity(Audio519134.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    host.settle();
  }

  /** Long-presses the track's row: the context menu. */
  private AlertDialog menu(int track)
  {
    ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(track).performLongClick();
    // Returns the newest alert dialog, so if the press opened no dialog, an older one would come
    // back.
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  /** Picks the menu item with that title, if the menu has it. */
  private boolean pick(AlertDialog menu, int titleId)
  {
    // Items are matched by comparing their titles with the resource string. Returning false when
    // the entry is absent lets the refusal test show that the ringtone entry is dropped.
    ListView list = menu.getListView();
    for (int i = 0; i < list.getCount(); i++)
    {
      if (activity.getString(titleId).equals(((MenuItem) list.getItemAtPosition(i)).getTitle().toString()))
      {
        shadowOf(menu).clickOnItem(i);
        host.settle();
        return true;
      }
    }
    return false;
  }

  private void choose(int track, int titleId)
  {
    // The test fails when the menu lacks the entry.
    assertTrue(pick(menu(track), titleId));
  }

  private void allowWriteSettings(boolean allowed)
  {
    // Sets the WRITE_SETTINGS app op for this process's uid and package, with MODE_ERRORED as the
    // refused state.
    shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
        allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  /** What the type's default sound opens to. */
  private byte[] defaultSound(int type) throws IOException
  {
    // Opens whatever URI is set as the type's default, so the type is expected to have one set.
    try (InputStream in = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, type)))
    {
      return in.readAllBytes();
    }
  }

  private byte[] asset(String name) throws IOException
  {
    try (InputStream in = app.getAssets().open(name))
    {
      return in.readAllBytes();
    }
  }

  private void clickDialog(int button)
  {
    // Clicks a button on the newest dialog and settles so the button's effects run.
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    host.settle();
  }

  @Test
  public void setsTracksAsRingtoneNotificationAndAlarm() throws Exception
  {
    // The alarm later holds these 30000 bytes, which are random but the same on every run because
    // the seed is 5.
    shadowOf(app).grantPermissions(STORAGE);
    byte[] song = new byte[30000];
    new Random(5).nextBytes(song);
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
    server.createContext("/songs/evening.mp3", exchange -> {
      // The declared length equals the body size of 30000 bytes.
      exchange.sendResponseHeaders(200, song.length);
      try (OutputStream out = exchange.getResponseBody())
      {
        out.write(song);
      }
    });
    server.start();
    try
    {
      int[] tracks = { 0, 1, 2 };
      int[] titles = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound };
      // Track i gets the i-th sound kind. Each pass waits for one broadcast and removes it, so the
      // next pass waits for a new answer.
      for (int i = 0; i < 3; i++)
      {
        choose(tracks[i], titles[i]);
        host.await(() -> broadcasts.size() > 0);
        assertEquals("com.Cydarex.Parton.Songs.SetRingtoneService.RINGTONE_SET", broadcasts.remove(0).getAction());
      }
    }
    finally
    {
      // The server is stopped in finally, so the port is released even when an assertion fails.
      server.stop(0);
    }
    // Tracks 0 and 1 come from the app assets tone.wav and chime.wav, while the alarm holds the
    // downloaded bytes.
    assertArrayEquals(asset("tone.wav"), defaultSound(RingtoneManager.TYPE_RINGTONE));
    assertArrayEquals(asset("chime.wav"), defaultSound(RingtoneManager.TYPE_NOTIFICATION));
    assertArrayEquals(song, defaultSound(RingtoneManager.TYPE_ALARM));
  }

  @Test
  public void asksForWriteSettingsFirst()
  {
    shadowOf(app).grantPermissions(STORAGE);
    // Storage is granted but write settings are refused, so the write-settings explanation dialog
    // appears first.
    allowWriteSettings(false);
    choose(0, R.string.audio_context_menu_alarm_sound);
    assertEquals(activity.getString(R.string.write_settings_permission_request), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    clickDialog(AlertDialog.BUTTON_NEGATIVE);
    ShadowActivity screen = shadowOf(activity);
    // Choosing the negative button starts no settings screen.
    assertNull(screen.getNextStartedActivityForResult());
    choose(0, R.string.audio_context_menu_alarm_sound);
    clickDialog(AlertDialog.BUTTON_POSITIVE);
    ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
    assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
    // The write-settings screen is started with request code 50.
    assertEquals(50, settings.requestCode);
    allowWriteSettings(true);
    // The result code is 0, RESULT_CANCELED, yet the alarm still gets set once the app op is
    // allowed.
    screen.receiveResult(settings.intent, 0, null);
    host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
  }

  /** The system's answer to the screen's storage permission request. */
  private void answer(int requestCode, int result)
  {
    // Builds the data the platform returns for a permission request: parallel arrays of names and
    // results, with one entry each here.
    Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { STORAGE })
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result });
    // The result is dispatched under the requestPermissions key with the screen's request code, so
    // it reaches the screen's permission-result handling.
    shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, data);
    host.settle();
  }

  @Test
  public void asksForStorageWithOrWithoutRationale()
  {
    // When a rationale is wanted, the screen explains before asking.
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
    choose(0, R.string.audio_context_menu_notification_sound);
    assertEquals(activity.getString(R.string.file_save_permission_request), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    clickDialog(AlertDialog.BUTTON_NEGATIVE);
    ShadowActivity screen = shadowOf(activity);
    // Declining the explanation requests nothing.
    assertNull(screen.getLastRequestedPermission());
    choose(0, R.string.audio_context_menu_notification_sound);
    clickDialog(AlertDialog.BUTTON_POSITIVE);
    // The notification request uses code 2, and the alarm request below uses 3.
    assertEquals(2, screen.getLastRequestedPermission().requestCode);
    answer(2, PackageManager.PERMISSION_DENIED);
    // A denial starts no service.
    assertNull(shadowOf(app).peekNextStartedService());

    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
    // Without a rationale, the request goes out at once.
    choose(0, R.string.audio_context_menu_alarm_sound);
    assertEquals(3, screen.getLastRequestedPermission().requestCode);
    shadowOf(app).grantPermissions(STORAGE);
    answer(3, PackageManager.PERMISSION_GRANTED);
    host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
    // Only the alarm is set, and the earlier denied notification request is not resumed.
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
  }

  @Test
  public void refusesLiveStreamPhoneLessRingtoneAndMissingStorage()
  {
    shadowOf(app).grantPermissions(STORAGE);
    // Track 3 is the live stream, which is refused with a toast.
    choose(3, R.string.audio_context_menu_notification_sound);
    assertEquals("A live stream can't be set as notification sound.", ShadowToast.getTextOfLatestToast());
    // The menu is opened while the device still has a phone, and the phone type is set to none
    // before the pick, so the refusal comes at pick time.
    AlertDialog withPhone = menu(0);
    shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    assertTrue(pick(withPhone, R.string.audio_context_menu_ringtone));
    assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
    // A menu opened without a phone has no ringtone entry at all.
    assertFalse(pick(menu(0), R.string.audio_context_menu_ringtone));
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    choose(0, R.string.audio_context_menu_alarm_sound);
    assertEquals("Unable to set the alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());
    // None of the refusals started the service.
    assertNull(shadowOf(app).peekNextStartedService());
  }

  @Test
  public void remoteTrackWithoutServerShowsTheErrorAndChangesNothing()
  {
    shadowOf(app).grantPermissions(STORAGE);
    // Track 2 is the remote track, and with no server running its download fails.
    choose(2, R.string.audio_context_menu_alarm_sound);
    host.await(() -> broadcasts.size() > 0);
    assertEquals("com.Cydarex.Parton.Songs.SetRingtoneService.ERROR", broadcasts.get(0).getAction());
    assertEquals("Unable to save \"Evening Song\" as the alarm sound.", ShadowToast.getTextOfLatestToast());
    // A failed save leaves no default alarm and no entry in the external MediaStore audio table.
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    try (Cursor entries = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null))
    {
      assertEquals(0, entries.getCount());
    }
  }
}
