package com.Cydarex.Parton.Songs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Android's part that Robolectric leaves out: one instance of each service, created when it is
 * first bound or started and handed every intent started at it; a started service that stops
 * itself after its last intent is destroyed. Also the device's part: the media of each track.
 */
public final class Host
{
  /** What the app binds: AudioService and AudioCacheService, by their bind intents' actions. */
  private static final String[][] BINDINGS = {
      { "com.Cydarex.Parton.Songs.audio.action.START", "com.Cydarex.Parton.Songs.AudioService" },
      { "com.Cydarex.Parton.Songs.audio.action.PLAY", "com.Cydarex.Parton.Songs.AudioService" },
      { "com.Cydarex.Parton.Songs.AudioCache.action.START", "com.Cydarex.Parton.Songs.AudioCacheService" } };

  private final Application app = RuntimeEnvironment.getApplication();
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  /**
   * The start id of each service's last delivered intent. A stopSelf(id) with this id means no
   * later intent is pending.
   */
  private final Map<String, Integer> lastStartIds = new HashMap<>();
  /**
   * Counts up across all services, so no two intents share an id.
   */
  private int startId;

  public Host()
  {
    for (String[] binding : BINDINGS)
    {
      Intent intent = new Intent(binding[0]).setClassName(app, binding[1]);
      // Calling onBind creates the service now, and every bind of this intent gets that binder.
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(binding[1]).onBind(intent));
    }
  }

  /** The running instance of a service, created on first use. */
  @SuppressWarnings("unchecked")
  public <T extends Service> T service(Class<T> serviceClass)
  {
    return (T) service(serviceClass.getName());
  }

  private Service service(String className)
  {
    ServiceController<? extends Service> controller = services.get(className);
    if (controller == null)
    {
      try
      {
        // Only created, not started: deliver calls onStartCommand once for each intent.
        controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
      }
      catch (ClassNotFoundException e)
      {
        throw new IllegalStateException(e);
      }
      services.put(className, controller);
    }
    return controller.get();
  }

  /** Delivers each started intent and runs the main looper's due work, until there is none. */
  public void settle()
  {
    Intent intent;
    do
    {
      // Posted work runs first, since it may start more services.
      shadowOf(Looper.getMainLooper()).idle();
      intent = shadowOf(app).getNextStartedService();
      if (intent != null)
      {
        deliver(intent);
      }
      // Runs after every delivery, so a service that stopped itself is destroyed before the next
      // intent.
      reap();
    }
    while (intent != null);
  }

  /** Settles until the condition holds, while background work goes on; fails after ten seconds. */
  public void await(BooleanSupplier condition)
  {
    // A ten-second deadline, polled every 10 ms with a settle between polls so results from other
    // threads get delivered.
    long end = System.currentTimeMillis() + 10000L;
    settle();
    while (!condition.getAsBoolean())
    {
      if (System.currentTimeMillis() > end)
      {
        throw new AssertionError("timed out waiting");
      }
      try
      {
        Thread.sleep(10L);
      }
      catch (InterruptedException e)
      {
        throw new AssertionError(e);
      }
      settle();
    }
  }

  private void deliver(Intent intent)
  {
    String className = intent.getComponent().getClassName();
    Service service = service(className);
    ShadowService shadow = shadowOf(service);
    // Clears the flag left by an earlier intent, so only a stop made during this call counts.
    ReflectionHelpers.setField(shadow, "selfStopped", false);
    // If the id is unchanged after the call, the stop made during it had no id.
    int stopSelfId = shadow.getStopSelfId();
    lastStartIds.put(className, ++startId);
    service.onStartCommand(intent, 0, startId);
    // stopSelf() without an id during onStartCommand stops the service at once.
    if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == stopSelfId && !isBound(className))
    {
      destroy(className);
    }
  }

  /** Destroys the started services that stopped themselves after their last intent. */
  private void reap()
  {
    for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = services.entrySet().iterator(); it.hasNext();)
    {
      Map.Entry<String, ServiceController<? extends Service>> entry = it.next();
      Integer lastStartId = lastStartIds.get(entry.getKey());
      // Bound services are never destroyed here, and neither are services that were never started.
      if (!isBound(entry.getKey()) && lastStartId != null && shadowOf(entry.getValue().get()).getStopSelfId() == lastStartId)
      {
        entry.getValue().destroy();
        it.remove();
      }
    }
  }

  private void destroy(String className)
  {
    services.remove(className).destroy();
  }

  /**
   * Every service in BINDINGS counts as bound for the whole test, so neither deliver nor reap
   * destroys it.
   */
  private static boolean isBound(String className)
  {
    for (String[] binding : BINDINGS)
    {
      if (binding[1].equals(className))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * The device's part: registers the media of each track of the arrays with ShadowMediaPlayer, a
   * packaged file by its asset descriptor, a remote one by its url. Durations in milliseconds.
   */
  public void registerTrackMedia(int fileMillis, int remoteMillis)
  {
    Resources resources = app.getResources();
    String[] files = resources.getStringArray(R.array.Audio519134_track_files);
    String[] types = resources.getStringArray(R.array.Audio519134_track_types);
    // Expects the types array to run in step with the files array, index for index.
    for (int i = 0; i < files.length; i++)
    {
      if ("LOCAL_FILE".equals(types[i]))
      {
        // openFd fails on an asset stored compressed; the exception fails setup.
        try (AssetFileDescriptor descriptor = app.getAssets().openFd(files[i]))
        {
          ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(descriptor), new ShadowMediaPlayer.MediaInfo(fileMillis, 0));
        }
        catch (IOException e)
        {
          throw new IllegalStateException(e);
        }
      }
      else
      {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[i]), new ShadowMediaPlayer.MediaInfo(remoteMillis, 0));
      }
    }
  }
}
