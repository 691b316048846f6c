/*
 * A Host is made for each screen launch. Its constructor sets the device state and shadows, maps
 * every asset's descriptor offset to a name, and binds AudioService and AudioCacheService, so a
 * screen's bindService reaches instances that tests read back through service. settle then loops
 * the main looper and pulls started intents, passing each one that is not a recorded bind to
 * deliver. deliver reuses a kept service, runs an IntentService's onHandleIntent inline, or
 * creates and keeps any other service. The asset map, the bind list and startId are the state
 * these steps share.
 */
package net.mivorio.dev594165.app805135;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the Android system's part for the app under Robolectric: it builds the
 * services that the screens bind and hands the screens their real binders, delivers started
 * intents (IntentServices run their onHandleIntent), runs AsyncTasks and idles the main looper,
 * and sets the device state a job needs: storage mounted, a network up, and media info for every
 * source the player opens. Asset descriptors are named "asset:folder/file" for the shadows.
 * It configures the host only; it stands in for none of the app's classes.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One service per class: bound ones and those first started by deliver, so later intents reach
     * the same instance.
     */
    final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Keyed by the start offset of each asset's descriptor; two assets with the same offset would
     * keep only the later name.
     */
    private final Map<Long, String> assetOffsets = new HashMap<>();
    /**
     * settle drops started intents equal to one of these, since they are Robolectric's record of a
     * bind.
     */
    private final List<Intent> bindIntents = new ArrayList<>();
    /**
     * Rises by one on every delivery to a kept service, so the first is 1 and the second 2.
     */
    private int startId;

    Host() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        // Every source the player opens reports 2000 ms of media and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // AsyncTask background work runs at once on the calling thread, and its results are posted
        // for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Walks the assets from their root folder.
        nameAssets("");
        DataSource.setFileDescriptorTransform(
                (fd, offset) -> assetOffsets.getOrDefault(offset, fd + ":" + offset));
        // AudioService is bound with the START action, and only bindService calls with an equal
        // intent get its binder.
        bind(new Intent("net.mivorio.dev594165.app805135.audio.action.START", null, app, AudioService.class));
        bind(new Intent(app, AudioCacheService.class));
    }

    /** The data source name that an asset's descriptor gets, e.g. "asset:Audio323540/low_tone.wav". */
    static String asset(String path) {
        return "asset:" + path;
    }

    private void nameAssets(String dir) {
        try {
            for (String name : app.getAssets().list(dir)) {
                // At the root the name stands alone; below it the folder is joined on, as in
                // "Audio323541/low_tone.wav".
                String path = dir.isEmpty() ? name : dir + "/" + name;
                try (AssetFileDescriptor fd = app.getAssets().openFd(path)) {
                    assetOffsets.put(fd.getStartOffset(), asset(path));
                } catch (IOException notAFile) {
                    // An entry that openFd cannot open is treated as a folder and listed in turn.
                    nameAssets(path);
                }
            }
        } catch (IOException e) {
            // A listing that fails fails the test.
            throw new AssertionError(e);
        }
    }

    /** Creates the service an intent names and makes bindService with that intent connect to it. */
    @SuppressWarnings("unchecked")
    <T extends Service> T bind(Intent intent) {
        try {
            // The class comes from the intent's component, so the intent must name one.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T service = Robolectric.buildService(type, intent).create().get();
            services.put(type, service);
            bindIntents.add(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    intent.getComponent(), service.onBind(intent));
            return service;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.get(type);
    }

    /** Starts a launcher activity as the launcher does, then lets everything it set going finish. */
    <T extends Activity> ActivityController<T> launch(Class<T> type) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, type));
        // setup takes the activity through create, start and resume to visible; settle then runs
        // what that set going.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        return controller;
    }

    /**
     * Idles the main looper and delivers started intents until nothing more happens. Robolectric
     * also records each bindService as a start; the system starts nothing for a bind, so those go.
     */
    void settle() {
        // A round idles the looper and takes at most one started intent, and a skipped bind record
        // still uses up a round.
        for (int round = 0; round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            // filterEquals compares action, data, type, class, categories and component but not
            // extras.
            if (bindIntents.stream().noneMatch(next::filterEquals)) {
                deliver(next);
            }
        }
        throw new AssertionError("the app kept starting services");
    }

    /** Hands one started intent to its service as the system would. */
    void deliver(Intent intent) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Service bound = services.get(type);
            if (bound != null) {
                // A kept service gets onStartCommand with the next start id, like a repeated start
                // on a running service.
                bound.onStartCommand(intent, 0, ++startId);
            } else if (IntentService.class.isAssignableFrom(type)) {
                Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                // onHandleIntent is protected in IntentService, so reflection opens it; the
                // service is then created, run once and destroyed for each intent and keeps
                // nothing between intents.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                service.onDestroy();
            } else {
                Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                // The new service is kept so later intents for its class reach this instance.
                services.put(type, service);
                service.onStartCommand(intent, 0, ++startId);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
