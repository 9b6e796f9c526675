/*
 * Stands in for the device so a test can open any screen and use it as a user would. The
 * constructor registers each .wav asset with ShadowMediaPlayer and makes AudioService and
 * AudioCacheService answer binds. After that, every action (open, tap, menu pick) ends in settle,
 * which idles the main looper and hands each started-service intent to its service instance on the
 * test thread until none are left. Delivered intents are recorded in order for later checks.
 * Service instances are cached per class, so state survives from one intent to the next.
 */
package com.pelvario.laguindia.offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the device's part for the audio screens under Robolectric: the asset tones are media a
 * MediaPlayer can play, AudioService and AudioCacheService answer binds, and the services the app
 * starts get their intents. A screen is opened the way a user opens it: a tap on its row in the
 * launcher. Works for any screen class.
 */
final class ScreenHost {

    /** Length of every asset tone as the MediaPlayer reports it. */
    static final int TONE_MILLIS = 60000;

    /**
     * All of the host's shadows (bound services, started services, permissions) live on this one
     * application.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Exposed so a test can inspect the service the screens bind to; the same instance also
     * receives its started intents.
     */
    final AudioService audioService;
    /** Every intent delivered to a started service, in order. */
    final List<Intent> delivered = new ArrayList<>();
    /**
     * Holds one instance per service class; deliver adds classes on first use and reuses them
     * afterwards.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /** The screens' bind intents; Robolectric also lists them as started, the system only binds. */
    private final Intent audioBind = new Intent(AudioService.ACTION_START, null, app, AudioService.class);
    private final Intent cacheBind = new Intent(app, AudioCacheService.class);

    ScreenHost() throws Exception {
        // Lists the root of the assets; only .wav files are registered.
        for (String asset : app.getAssets().list("")) {
            if (asset.endsWith(".wav")) {
                AssetFileDescriptor descriptor = app.getAssets().openFd(asset);
                // Each tone is keyed by its descriptor's data source, with a 60,000 ms duration
                // and a preparation delay of 0.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(descriptor), new MediaInfo(TONE_MILLIS, 0));
                descriptor.close();
            }
        }
        // These two instances are both the ones that answer binds and the ones deliver uses, so
        // bound and started calls reach the same object.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        services.put(AudioService.class, audioService);
        services.put(AudioCacheService.class, cacheService);
        // AudioService answers the START and play intents; the cache service its own.
        shadowOf(app).setComponentNameAndServiceForBindService(audioBind.getComponent(), audioService.onBind(audioBind));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind,
                cacheBind.getComponent(), cacheService.onBind(cacheBind));
    }

    /**
     * Starts the launcher, taps the row titled with the screen's {@code <Class>_activity_title}
     * and starts the screen with the intent the tap sent; then lets it settle.
     */
    <T extends Activity> T open(Class<T> screen) {
        // setup takes the launcher through create, start, resume and visible, so its list is
        // filled.
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        // For Audio256239 this reads the string Audio256239_activity_title; getString throws if no
        // such string exists.
        String title = app.getString(app.getResources().getIdentifier(
                screen.getSimpleName() + "_activity_title", "string", app.getPackageName()));
        // The launcher's list is the first child of its content view.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            // There is no break, so every row with that title is clicked; if none match, no intent
            // is started and the screen is built with a null intent.
            if (title.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
            }
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // The screen is built with the launcher's intent, so it sees the same extras a real tap
        // would give it.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }

    /**
     * Runs the main looper and delivers the intents of started services (as their worker
     * threads or the system would) until nothing is left to do.
     */
    void settle() {
        // Each round idles the looper and then delivers at most one started intent. The cap of 100
        // stops services that keep starting each other.
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // Pending bind intents are dropped here without delivery.
            if (!intent.filterEquals(audioBind) && !intent.filterEquals(cacheBind)) {
                deliver(intent);
            }
        }
        // This is reached only if intents were still pending after 100 rounds.
        throw new AssertionError("the services do not settle");
    }

    private void deliver(Intent intent) {
        delivered.add(intent);
        try {
            // The intent must be explicit; a missing component throws a NullPointerException here.
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Service service = services.get(type);
            if (service == null) {
                // The service is built with the first intent, created and cached, so later intents
                // for the same class reuse it.
                service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                services.put(type, service);
            }
            if (service instanceof IntentService) {
                // The abstract method is looked up on IntentService and dispatches to the
                // subclass. Calling it here runs the work on the test thread instead of a worker
                // thread.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                // The start id is the running count of deliveries, so ids rise from 1 across all
                // services.
                service.onStartCommand(intent, 0, delivered.size());
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The last delivered intent for a service class, or null. */
    Intent lastDelivered(Class<?> serviceClass) {
        // The whole list is scanned and the last match wins; the result is null if the class never
        // received an intent.
        Intent last = null;
        for (Intent intent : delivered) {
            if (intent.getComponent().getClassName().equals(serviceClass.getName())) {
                last = intent;
            }
        }
        return last;
    }

    /** Taps a view and settles. */
    void tap(Activity activity, int viewId) {
        // A missing view id throws a NullPointerException here.
        activity.findViewById(viewId).performClick();
        settle();
    }

    /** The row views of the screen's playlist (RecyclerView R.id.recycler). */
    static List<View> rows(Activity activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        List<View> rows = new ArrayList<>();
        // Only children the RecyclerView currently has laid out are returned, not every adapter
        // item.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(recycler.getChildAt(i));
        }
        return rows;
    }

    /** The text of a row's view. */
    static String text(View row, int textViewId) {
        return ((TextView) row.findViewById(textViewId)).getText().toString();
    }

    /**
     * Picks track info on a row, waits for the screen's lookup task (null once it has ended),
     * settles and returns the latest dialog.
     */
    Dialog trackInfo(Activity screen, int row, Supplier<? extends AsyncTask<?, ?, ?>> task) throws Exception {
        pickFromRowMenu(screen, row, R.string.audio_context_menu_track_info);
        // The supplier is read after the pick so it returns the task the pick started. get blocks
        // for up to 10 s and throws TimeoutException after that.
        AsyncTask<?, ?, ?> running = task.get();
        if (running != null) {
            running.get(10, TimeUnit.SECONDS);
        }
        settle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Picks track info on a row while lookup tasks never run, then turns the screen: the new
     * screen restores the pending lookup and its progress dialog (id 3; Robolectric keeps managed
     * dialogs out of the saved state, so it is shown here as the system restores it) before its
     * playlist manager has delivered the list. Returns the new screen.
     */
    <T extends Activity> T rotateDuringTrackInfo(T screen, int row) {
        // An executor that drops every task, so no lookup ever runs; ShadowPausedAsyncTask keeps
        // it for the rest of the test.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        pickFromRowMenu(screen, row, R.string.audio_context_menu_track_info);
        Bundle state = new Bundle();
        // Saves state through Instrumentation the same way the system does before tearing the
        // screen down.
        new Instrumentation().callActivityOnSaveInstanceState(screen, state);
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) screen.getClass();
        // The new screen gets the old intent and goes through create(state), start and
        // restoreInstanceState in that order.
        ActivityController<T> turned = Robolectric.buildActivity(type, screen.getIntent())
                .create(state).start().restoreInstanceState(state);
        // The dialog is shown between restore and postCreate, the point where the system would
        // bring a managed dialog back.
        turned.get().showDialog(3);
        return turned.postCreate(state).resume().visible().get();
    }

    /** The text of a dialog's view, null if the view is hidden. */
    static String text(Dialog dialog, int textViewId) {
        TextView view = (TextView) dialog.findViewById(textViewId);
        // Both INVISIBLE and GONE count as hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * The media source of an asset as the screen opens it anew: Robolectric keys a descriptor's
     * media by its asset offset for the rest of the test.
     */
    static DataSource assetSource(Activity screen, String assetName) throws Exception {
        // This transform applies for the rest of the test: every descriptor becomes "asset@" plus
        // its offset. A source built here is then equal to the one built when the screen opens the
        // same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = screen.getAssets().openFd(assetName);
        return DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
    }

    /** Taps a playlist row and settles. */
    void tapRow(Activity activity, int position) {
        // The position counts laid-out rows, as in rows.
        rows(activity).get(position).performClick();
        settle();
    }

    /**
     * Long-presses a playlist row and picks the context menu entry with the given title, as a
     * user does; then settles.
     */
    void pickFromRowMenu(Activity activity, int position, int titleRes) {
        rows(activity).get(position).performLongClick();
        // Idling lets the long-click show its context menu dialog before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = menu.getListView();
        String title = app.getString(titleRes);
        for (int i = 0; i < list.getCount(); i++) {
            // String.valueOf compares the item as text whatever type the adapter holds.
            if (title.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(null, i, i);
                // The first matching entry is picked and the wait ends there.
                settle();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + title);
    }

    /**
     * Picks an options menu item, then settles: on the screen's toolbar menu as a tap on it does,
     * or (onToolbar false) through Robolectric's clickMenuItem, which hands the screen a bare item.
     */
    void pickFromOptionsMenu(Activity activity, int itemId, boolean onToolbar) {
        if (onToolbar) {
            ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
        } else {
            // The screen receives a bare menu item instead of one from its toolbar menu.
            shadowOf(activity).clickMenuItem(itemId);
        }
        settle();
    }

    /**
     * The text of the next activity intent the screen started, which must be a share
     * (ACTION_SEND) and, unless type is null, of that MIME type.
     */
    static String sharedText(Activity activity, String type) {
        // If nothing was started, the result is null and the next line throws.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        if (type != null) {
            assertEquals(type, intent.getType());
        }
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Lets the app save sounds: external storage mounted and WRITE_EXTERNAL_STORAGE granted. */
    void allowSounds() {
        // Both conditions are set: storage mounted and the permission granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Sets the write-settings app-op of the screen's package to an AppOpsManager mode, which
     * decides Settings.System.canWrite for the screen.
     */
    static void writeSettings(Activity activity, int mode) {
        // The mode is recorded for the test process's uid and the screen's package; for example,
        // MODE_ALLOWED lets canWrite return true.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
    }
}
