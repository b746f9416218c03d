/*
 * Small stand-in for the Android Support Library's LocalBroadcastManager: broadcasts stay inside
 * the app and reach, on the main thread, each registered receiver whose filter matches.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<Registration>();

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        /** Set on unregister, so a broadcast already on its way is not delivered. */
        volatile boolean removed;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    /** One manager per application. */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new LocalBroadcastManager(app);
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                Registration registration = registrations.get(i);
                if (registration.receiver == receiver) {
                    registration.removed = true;
                    registrations.remove(i);
                }
            }
        }
    }

    /**
     * Picks the receivers whose filter matches now and delivers to them later on the main thread.
     * Returns whether any receiver matched.
     */
    public boolean sendBroadcast(final Intent intent) {
        final List<Registration> targets = new ArrayList<Registration>();
        synchronized (registrations) {
            for (Registration registration : registrations) {
                if (registration.filter.match(context.getContentResolver(), intent, false,
                        "LocalBroadcastManager") >= 0) {
                    targets.add(registration);
                }
            }
        }
        if (targets.isEmpty()) {
            return false;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Registration registration : targets) {
                    if (!registration.removed) {
                        registration.receiver.onReceive(context, intent);
                    }
                }
            }
        });
        return true;
    }
}
