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
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
  private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<Intent> broadcasts = new ArrayList<>();
  private Host host;
  private Audio519134 activity;

  /** The device's MediaStore takes entries by file path, as a legacy-storage one does. */
  @BeforeClass
  public static void legacyMediaStore()
  {
    System.setProperty("robolectric.installFakeMediaProvider", "false");
  }

  @AfterClass
  public static void defaultMediaStore()
  {
    System.clearProperty("robolectric.installFakeMediaProvider");
  }

  @Before
  public void openScreen()
  {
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
    activity = Robolectric.buildActivity(Audio519134.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    host.settle();
  }

  /** Long-presses the track's row: the context menu. */
  private AlertDialog menu(int track)
  {
    ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(track).performLongClick();
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  /** Picks the menu item with that title, if the menu has it. */
  private boolean pick(AlertDialog menu, int titleId)
  {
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
    assertTrue(pick(menu(track), titleId));
  }

  private void allowWriteSettings(boolean allowed)
  {
    shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
        allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  private static File soundFile(String directory, String name)
  {
    return new File(Environment.getExternalStoragePublicDirectory(directory), name);
  }

  /** The MediaStore entry that the type's default names (entry n is the n-th insert). */
  private ContentValues defaultEntry(int type)
  {
    long id = ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(app, type));
    return shadowOf(app.getContentResolver()).getInsertStatements().get((int) id - 1).getContentValues();
  }

  private void clickDialog(int button)
  {
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    host.settle();
  }

  @Test
  public void setsPackagedTrackAsRingtoneNotificationAndAlarm() throws Exception
  {
    shadowOf(app).grantPermissions(STORAGE);
    byte[] audio;
    try (InputStream in = app.getAssets().open("tone.wav"))
    {
      audio = in.readAllBytes();
    }
    int[] titles = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound };
    int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
    String[] directories = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
    String[] flags = { "is_ringtone", "is_notification", "is_alarm" };
    for (int i = 0; i < 3; i++)
    {
      final int type = types[i];
      choose(0, titles[i]);
      host.await(() -> broadcasts.size() > 0);
      assertEquals("com.Cydarex.Parton.Songs.SetRingtoneService.RINGTONE_SET", broadcasts.remove(0).getAction());
      File file = soundFile(directories[i], "tone.wav");
      assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
      ContentValues entry = defaultEntry(type);
      assertEquals(file.getAbsolutePath(), entry.getAsString("_data"));
      assertEquals("Morning Tone", entry.getAsString("title"));
      assertEquals("audio/x-wav", entry.getAsString("mime_type"));
      assertTrue(entry.getAsBoolean(flags[i]));
    }
  }

  @Test
  public void asksForWriteSettingsFirst()
  {
    shadowOf(app).grantPermissions(STORAGE);
    allowWriteSettings(false);
    choose(0, R.string.audio_context_menu_alarm_sound);
    assertEquals(activity.getString(R.string.write_settings_permission_request), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    clickDialog(AlertDialog.BUTTON_NEGATIVE);
    ShadowActivity screen = shadowOf(activity);
    assertNull(screen.getNextStartedActivityForResult());
    choose(0, R.string.audio_context_menu_alarm_sound);
    clickDialog(AlertDialog.BUTTON_POSITIVE);
    ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
    assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
    assertEquals(50, settings.requestCode);
    allowWriteSettings(true);
    screen.receiveResult(settings.intent, 0, null);
    host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
    assertTrue(soundFile(Environment.DIRECTORY_ALARMS, "tone.wav").exists());
  }

  /** The system's answer to the screen's storage permission request. */
  private void answer(int requestCode, int result)
  {
    Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { STORAGE })
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result });
    shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, data);
    host.settle();
  }

  @Test
  public void asksForStorageWithOrWithoutRationale()
  {
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
    choose(0, R.string.audio_context_menu_notification_sound);
    assertEquals(activity.getString(R.string.file_save_permission_request), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    clickDialog(AlertDialog.BUTTON_NEGATIVE);
    ShadowActivity screen = shadowOf(activity);
    assertNull(screen.getLastRequestedPermission());
    choose(0, R.string.audio_context_menu_notification_sound);
    clickDialog(AlertDialog.BUTTON_POSITIVE);
    assertEquals(2, screen.getLastRequestedPermission().requestCode);
    answer(2, PackageManager.PERMISSION_DENIED);
    assertNull(shadowOf(app).peekNextStartedService());

    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
    choose(0, R.string.audio_context_menu_alarm_sound);
    assertEquals(3, screen.getLastRequestedPermission().requestCode);
    shadowOf(app).grantPermissions(STORAGE);
    answer(3, PackageManager.PERMISSION_GRANTED);
    host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
  }

  @Test
  public void refusesLiveStreamPhoneLessRingtoneAndMissingStorage()
  {
    shadowOf(app).grantPermissions(STORAGE);
    choose(3, R.string.audio_context_menu_notification_sound);
    assertEquals("A live stream can't be set as notification sound.", ShadowToast.getTextOfLatestToast());
    AlertDialog withPhone = menu(0);
    shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    assertTrue(pick(withPhone, R.string.audio_context_menu_ringtone));
    assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
    assertFalse(pick(menu(0), R.string.audio_context_menu_ringtone));
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    choose(0, R.string.audio_context_menu_alarm_sound);
    assertEquals("Unable to set the alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(app).peekNextStartedService());
  }

  @Test
  public void remoteTrackWithoutServerReportsErrorAndChangesNothing()
  {
    shadowOf(app).grantPermissions(STORAGE);
    choose(2, R.string.audio_context_menu_ringtone);
    host.await(() -> broadcasts.size() > 0);
    Intent error = broadcasts.get(0);
    assertEquals("com.Cydarex.Parton.Songs.SetRingtoneService.ERROR", error.getAction());
    assertEquals("Unable to save \"Evening Song\" as the ringtone.", error.getStringExtra("com.Cydarex.Parton.Songs.SetRingtoneService.ERROR_MESSAGE"));
    assertFalse(soundFile(Environment.DIRECTORY_RINGTONES, "evening.mp3").exists());
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
  }

  @Test
  public void mediaStoreRefusingThePathReportsErrorAndChangesNothing()
  {
    Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
    shadowOf(app).grantPermissions(STORAGE);
    choose(0, R.string.audio_context_menu_notification_sound);
    host.await(() -> broadcasts.size() > 0);
    assertEquals("Unable to make \"Morning Tone\" the notification sound.",
        broadcasts.get(0).getStringExtra("com.Cydarex.Parton.Songs.SetRingtoneService.ERROR_MESSAGE"));
    assertFalse(soundFile(Environment.DIRECTORY_NOTIFICATIONS, "tone.wav").exists());
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
  }
}
