package com.mivorio.dev468896.app479696;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Android plays and Robolectric does not: it delivers every recorded service
 * start (startService, startForegroundService, PendingIntent.send) to one live instance per service
 * class, ends a service as Android does when it stops itself, hands the bound services' own binders
 * to the app, gives MediaPlayer media info for every data source, keeps the device's media store,
 * and idles the main looper while IntentService and AsyncTask threads finish.
 * The start command and every test use it.
 */
public final class Host {
    /** Length that ShadowMediaPlayer gives every data source. */
    public static final int MEDIA_DURATION_MS = 10000;

    /**
     * Prefix joined with the simple class names and action suffixes in BOUND.
     */
    private static final String PACKAGE = "com.mivorio.dev468896.app479696";
    /** The services the screens bind to, with the actions they bind with. */
    private static final String[][] BOUND = {
            {"AudioService", "audio.action.START", "audio.action.PLAY", "audio.action.PAUSE",
                    "audio.action.STOP", "audio.action.NEXT", "audio.action.PREV"},
            {"AudioCacheService", "AudioCache.action.START"}};

    /**
     * Keyed by full class name, in creation order, so stop() ends services in the order they were
     * made.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Last start id handed to each instance; a new instance starts at 0, so its first start gets
     * id 1.
     */
    private static final Map<ServiceController<? extends Service>, Integer> lastStartIds = new IdentityHashMap<>();
    /**
     * Keyed by identity: only the very same Intent object is skipped, while two equal intents are
     * two starts.
     */
    private static final Map<Intent, Boolean> delivered = new IdentityHashMap<>();
    private static ThreadPoolExecutor asyncTasks;

    private Host() {
    }

    /**
     * Sets up the host for a fresh app process: media info, mounted external storage, AsyncTask
     * threads, bound services.
     */
    public static void start() {
        // These statics outlive a test, so each fresh process clears them first.
        services.clear();
        lastStartIds.clear();
        delivered.clear();
        // Every data source plays for 10000 ms and, with the second argument 0, prepares with no
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));
        // A device's external storage is mounted; Robolectric's starts out removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Two workers; busy() counts their running and queued tasks as pending work.
        asyncTasks = (ThreadPoolExecutor) Executors.newFixedThreadPool(2);
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
        for (String[] bound : BOUND) {
            registerBinder(bound);
        }
        // Registered under the authority "media", the one MediaStore URIs use.
        Robolectric.setupContentProvider(DeviceMediaStore.class, "media");
    }

    /** Ends every live service, as a process restart would; {@link #start()} makes new ones. */
    public static void stop() {
        // Idling first delivers pending starts before the services end; the last idle runs what
        // onDestroy posted.
        idle();
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Makes the service instance now and answers a bind with each listed action with that
     * instance's own binder.
     */
    private static void registerBinder(String[] bound) {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<? extends Service> controller = controllerFor(PACKAGE + "." + bound[0]);
        for (int i = 1; i < bound.length; i++) {
            Intent intent = new Intent(PACKAGE + "." + bound[i], null, app, controller.get().getClass());
            IBinder binder = controller.get().onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    intent, new ComponentName(app, controller.get().getClass()), binder);
        }
    }

    /**
     * One instance per class name; later calls return the same instance until it is removed from
     * services.
     */
    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> controllerFor(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, controller);
            lastStartIds.put(controller, 0);
        }
        return controller;
    }

    /** Whether the screens bind the service class, so that it stays while they do. */
    private static boolean bound(String className) {
        for (String[] bound : BOUND) {
            if (className.equals(PACKAGE + "." + bound[0])) {
                return true;
            }
        }
        return false;
    }

    /** The live instance of a service class, created as Android would on first use. */
    public static <T extends Service> T service(Class<T> serviceClass) {
        return serviceClass.cast(controllerFor(serviceClass.getName()).get());
    }

    /** Delivers the recorded starts; returns whether there were any. */
    private static boolean deliverStarts() {
        Application app = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowApplication shadowApp = shadowOf(app);
        boolean any = false;
        Set<String> ending = new LinkedHashSet<>();
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            // bindService records its intent too; the same intent object started and then bound
            // is one start.
            if (delivered.put(intent, Boolean.TRUE) != null) {
                continue;
            }
            ComponentName component = intent.getComponent();
            if (component == null) {
                ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
                if (info == null) {
                    // An implicit intent that no service resolves is dropped.
                    continue;
                }
                component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
            }
            ServiceController<? extends Service> controller = controllerFor(component.getClassName());
            // Start ids count up per instance, 1, 2, 3, as Android hands them out.
            int startId = lastStartIds.get(controller) + 1;
            lastStartIds.put(controller, startId);
            // ShadowService keeps its stopped flag once set; cleared, it tells whether this start
            // called stopSelf(), and an unchanged id that it was stopSelf() with no start id.
            ShadowService shadow = shadowOf(controller.get());
            int stopId = shadow.getStopSelfId();
            ReflectionHelpers.setField(shadow, "selfStopped", false);
            controller.withIntent(intent).startCommand(0, startId);
            // A service the screens bind is never ended here, even after stopSelf().
            if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == stopId && !bound(component.getClassName())) {
                ending.add(component.getClassName());
            }
            any = true;
        }
        // stopSelf() with no start id ends a service that no screen binds, as on Android: the
        // starts already sent reach it first, and its end comes after a round trip, by which time
        // an idle worker has taken them; work queued behind a running one is dropped, the running
        // work goes on, and the next start makes a new instance.
        for (String className : ending) {
            // Removed from the map first, so any later start builds a new instance.
            ServiceController<? extends Service> controller = services.remove(className);
            // The wait for an IntentService's worker is capped at 1 s; after that it is destroyed
            // anyway.
            long end = System.currentTimeMillis() + 1000;
            while (controller.get() instanceof IntentService && System.currentTimeMillis() < end
                    && shadowOf(controller.get()).getStopSelfId() < lastStartIds.get(controller)) {
                Thread.yield();
            }
            controller.destroy();
        }
        // An IntentService that stopped itself after its last start is destroyed, as Android does.
        for (Map.Entry<String, ServiceController<? extends Service>> entry : services.entrySet().toArray(new Map.Entry[0])) {
            Service service = entry.getValue().get();
            ShadowService shadow = shadowOf(service);
            if (service instanceof IntentService && shadow.isStoppedBySelf()
                    && shadow.getStopSelfId() == lastStartIds.get(entry.getValue())) {
                entry.getValue().destroy();
                services.remove(entry.getKey());
                any = true;
            }
        }
        return any;
    }

    private static boolean busy() {
        // A running or queued AsyncTask counts as work.
        if (asyncTasks != null && asyncTasks.getActiveCount() + asyncTasks.getQueue().size() > 0) {
            return true;
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            Service service = controller.get();
            // An IntentService whose stop id lags its latest start id still has intents to handle.
            if (service instanceof IntentService
                    && shadowOf(service).getStopSelfId() < lastStartIds.get(controller)) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper, the started services and the worker threads until all are quiet. */
    public static void idle() {
        // The condition never holds, so this returns after five quiet rounds or 10 s.
        idleUntil(() -> false, 10000);
    }

    /**
     * Like {@link #idle()}, but returns as soon as the condition holds; returns whether it held.
     */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        int quiet = 0;
        while (System.currentTimeMillis() < end) {
            // Each round idles the looper, delivers starts, which may post more, then idles again.
            boolean work = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            work |= deliverStarts();
            shadowOf(Looper.getMainLooper()).idle();
            // Checked before busy(), so a met condition returns even while workers still run.
            if (condition.getAsBoolean()) {
                return true;
            }
            work |= busy();
            quiet = work ? 0 : quiet + 1;
            // Five rounds in a row without work, about 50 ms of sleeps, count as quiet.
            if (quiet >= 5) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // At the timeout the condition's last value is the result.
        return condition.getAsBoolean();
    }

    /** Starts an activity as the system would for the intent, and shows it. */
    public static <T extends Activity> ActivityController<T> launch(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        try {
            @SuppressWarnings("unchecked")
            Class<T> activityClass = (Class<T>) Class.forName(info.activityInfo.name);
            // setup() takes the activity through create, start, resume and visible; idling then
            // delivers what it started.
            ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
            idle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Launches the app as the home screen does: its MAIN/LAUNCHER activity. */
    public static <T extends Activity> ActivityController<T> launchApp() {
        Application app = RuntimeEnvironment.getApplication();
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Follows the activity start that the given screen asked for, or returns null. */
    public static <T extends Activity> ActivityController<T> follow(Activity from) {
        // Takes the next recorded start, so each started activity is followed at most once.
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : Host.<T>launch(next);
    }

    /**
     * The device's media store as an app targeting SDK 28 sees it: rows entered by file path
     * (_data), deleted by a selection on the path, typed by their MIME type.
     */
    public static class DeviceMediaStore extends ContentProvider {
        final Map<Long, ContentValues> rows = new LinkedHashMap<>();

        public boolean onCreate() {
            return true;
        }

        public Uri insert(Uri table, ContentValues values) {
            // The first row gets id 1.
            long id = rows.size() + 1;
            // Stores a copy, so later changes to the caller's values do not reach the row.
            rows.put(id, new ContentValues(values));
            return ContentUris.withAppendedId(table, id);
        }

        public int delete(Uri table, String selection, String[] args) {
            int before = rows.size();
            // Only the first selection argument is read and matched against each row's path; the
            // selection text is ignored.
            rows.values().removeIf(row -> args[0].equals(row.getAsString(MediaStore.MediaColumns.DATA)));
            return before - rows.size();
        }

        public String getType(Uri item) {
            ContentValues row = rows.get(ContentUris.parseId(item));
            // An unknown id has no type.
            return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
