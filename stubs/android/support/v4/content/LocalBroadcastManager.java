/* Stand-in for the support library's LocalBroadcastManager (not obtainable here): in-process
   broadcasts, matched with IntentFilter and delivered on the main thread through a Handler. */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class LocalBroadcastManager {
    // One per application context; tests each get their own application, so nothing leaks across them.
    private static final Map<Context, LocalBroadcastManager> INSTANCES = new WeakHashMap<>();

    private final WeakReference<Context> appContext;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context appContext) {
        this.appContext = new WeakReference<>(appContext);
    }

    public static LocalBroadcastManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        synchronized (INSTANCES) {
            LocalBroadcastManager manager = INSTANCES.get(app);
            if (manager == null) {
                manager = new LocalBroadcastManager(app);
                // The support library keeps one static instance, made for the first application
                // context it sees.
                INSTANCES.put(app, manager);
            }
            return manager;
        }
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        registrations.add(new Registration(receiver, filter));
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        registrations.removeIf(r -> r.receiver == receiver);
    }

    // Returns whether any receiver matched; each match is posted to the main thread and skipped
    // there if the receiver was unregistered in the meantime.
    public boolean sendBroadcast(final Intent intent) {
        final Context context = appContext.get();
        String type = intent.resolveTypeIfNeeded(context.getContentResolver());
        List<Registration> matched = new ArrayList<>();
        synchronized (this) {
            for (Registration r : registrations) {
                if (r.filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                        intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    matched.add(r);
                }
            }
        }
        for (final Registration r : matched) {
            handler.post(() -> {
                boolean registered;
                synchronized (LocalBroadcastManager.this) {
                    registered = registrations.contains(r);
                }
                if (registered) {
                    r.receiver.onReceive(context, intent);
                }
            });
        }
        return !matched.isEmpty();
    }
}
