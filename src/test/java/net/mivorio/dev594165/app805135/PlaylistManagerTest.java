package net.mivorio.dev594165.app805135;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.function.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The four playlist managers driven with their own intents: LOAD, EXPAND, SAVE, CANCEL and the status kept. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String EXTRA = "net.mivorio.dev594165.app805135.PlaylistManager.extra.";
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /** One manager: its screen and its static getter, setter and status reader. */
    private record M(String screen, Class<? extends IntentService> type, Supplier<Playlist> get,
            Consumer<Playlist> set, Function<ContextWrapper, PlaylistStatus> status) {
        String file() {
            return screen + "_playlist.json";
        }
    }

    private static final M[] MANAGERS = {
        new M("Audio323540", Audio323540_PlaylistManager.class, Audio323540_PlaylistManager::getLoadedPlaylist,
                Audio323540_PlaylistManager::setLoadedPlaylist, Audio323540_PlaylistManager::getStatus),
        new M("Audio323541", Audio323541_PlaylistManager.class, Audio323541_PlaylistManager::getCurrentPlaylist,
                Audio323541_PlaylistManager::setCurrentPlaylist, Audio323541_PlaylistManager::getStatus),
        new M("Audio323542", Audio323542_PlaylistManager.class, Audio323542_PlaylistManager::getCurrentPlaylist,
                Audio323542_PlaylistManager::setCurrentPlaylist, Audio323542_PlaylistManager::readStatus),
        new M("Audio323543", Audio323543_PlaylistManager.class, Audio323543_PlaylistManager::getCurrentPlaylist,
                Audio323543_PlaylistManager::setCurrentPlaylist, Audio323543_PlaylistManager::getStatus),
    };

    private final Host host = new Host();

    private Intent intent(M m, String action) {
        return new Intent("net.mivorio.dev594165.app805135." + m.screen + ".PlaylistManager.action." + action,
                null, host.app, m.type).putExtra(EXTRA + "FILENAME", m.file());
    }

    private Intent load(M m, long maxAge) {
        return intent(m, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** EXPAND of the named screen's four arrays, saving afterwards, as the screens send it. */
    private Intent expand(M m, String arrays) {
        Intent intent = intent(m, "EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        for (String kind : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            String name = arrays + "_track_" + kind.toLowerCase().replace("track_", "");
            intent.putExtra(EXTRA + kind + "_RES_ID", host.app.getResources().getIdentifier(name, "array", host.app.getPackageName()));
        }
        return intent;
    }

    /** Starts one intent as a screen does and gives the manager's broadcasts, e.g. "ERROR ERROR_SAVING". */
    private List<String> run(M m, Intent intent) {
        shadowOf(host.app).clearBroadcastIntents();
        host.app.startService(intent);
        host.settle();
        return broadcasts(m);
    }

    private List<String> broadcasts(M m) {
        List<String> sent = new ArrayList<>();
        for (Intent b : shadowOf(host.app).getBroadcastIntents()) {
            String action = b.getAction(), status = b.getStringExtra(EXTRA + "STATUS");
            if (action.startsWith("net.mivorio.dev594165.app805135." + m.screen + ".PlaylistManager.broadcast."))
                sent.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
        return sent;
    }

    /** The playlist the screens hand the manager before an EXPAND: settings only, no tracks. */
    private Playlist seed(String folder) {
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.storageKey = folder + "/playlist";
        Playlist seed = builder.build();
        seed.name = "Seed";
        seed.artist = "Artist";
        return seed;
    }

    private Playlist readBack(M m) throws Exception {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(host.app, m.file());
        return file.createPlaylist(host.app);
    }

    private PlaylistStatus status(M m) {
        return m.status.apply(host.app);
    }

    private File file(M m) {
        return new File(host.app.getFilesDir(), m.file());
    }

    @Test
    public void loadGivesAFreshFileAndReportsAMissingOrStaleOne() throws Exception {
        for (M m : MANAGERS) {
            assertEquals(PlaylistStatus.UNKNOWN, status(m));
            assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), run(m, load(m, DAY)));
            assertEquals(PlaylistStatus.NOT_FOUND, status(m));

            Playlist list = new Playlist.Builder(host.app).withTracks(host.app, R.array.Audio323540_track_files,
                    R.array.Audio323540_track_titles, R.array.Audio323540_track_descriptions, R.array.Audio323540_track_types).build();
            new Playlist.PlaylistFile(list).save(host.app, m.file());
            assertEquals(List.of("PLAYLIST_LOADED"), run(m, load(m, DAY)));
            assertEquals(PlaylistStatus.FRESH, status(m));
            assertTrue(m.get.get() != list && m.get.get().isSameAs(list));

            JSONObject json = new JSONObject(new String(Files.readAllBytes(file(m).toPath()), StandardCharsets.UTF_8));
            Files.write(file(m).toPath(), json.put("savedTime", System.currentTimeMillis() - 2 * DAY).toString()
                    .getBytes(StandardCharsets.UTF_8));
            m.set.accept(null);
            assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), run(m, load(m, DAY)));
            assertEquals(PlaylistStatus.STALE, status(m));
            assertNull(m.get.get());
            // A maximum age of 0 (the screens' choice while track info shows) takes any file.
            assertEquals(List.of("PLAYLIST_LOADED"), run(m, load(m, 0)));
        }
    }

    @Test
    public void expandReadsTheNamedArraysBroadcastsAndSavesWhenAsked() throws Exception {
        for (M m : MANAGERS) {
            m.set.accept(seed(m.screen));
            assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(m, expand(m, m.screen)));
            assertEquals(PlaylistStatus.SAVED, status(m));
            Playlist expanded = m.get.get();
            assertEquals("3 Low tone Seed Artist", expanded.size() + " " + expanded.getItem(0).title + " "
                    + expanded.name + " " + expanded.artist);
            assertTrue(readBack(m).isSameAs(expanded));

            assertTrue(file(m).delete());
            assertEquals(List.of("PLAYLIST_EXPANDED"), run(m, expand(m, m.screen).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", false)));
            assertFalse(file(m).exists());
            assertEquals(PlaylistStatus.EXPANDED, status(m));

            // An m3u that can't be read is an expansion error.
            m.set.accept(seed("Nowhere"));
            assertEquals(List.of("ERROR ERROR_EXPANDING"), run(m, expand(m, "Audio323541")));
            assertEquals(PlaylistStatus.ERROR_EXPANDING, status(m));
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsThatThereIsNone() throws Exception {
        for (M m : MANAGERS) {
            m.set.accept(null);
            assertEquals(List.of("ERROR ERROR_SAVING"), run(m, intent(m, "SAVE")));
            assertEquals(PlaylistStatus.ERROR_SAVING, status(m));
            assertFalse(file(m).exists());

            m.set.accept(seed(m.screen));
            assertEquals(List.of("PLAYLIST_SAVED"), run(m, intent(m, "SAVE")));
            assertEquals(PlaylistStatus.SAVED, status(m));
            assertEquals("Seed", readBack(m).name);
        }
    }

    @Test
    public void cancelStopsTheWorkOfItsManager() throws Exception {
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        for (M m : MANAGERS) {
            new Playlist.PlaylistFile(seed(m.screen)).save(host.app, m.file());
            m.set.accept(seed(m.screen));
            // CANCEL reaches onStartCommand on the main thread while the work waits for the
            // worker; the work that the same instance then handles reports the cancel, once.
            Service service = Robolectric.buildService(m.type, intent(m, "CANCEL")).create().startCommand(0, 1).get();
            shadowOf(host.app).clearBroadcastIntents();
            handle.invoke(service, load(m, 0));
            assertEquals(List.of("ERROR CANCELLED_LOADING"), broadcasts(m));
            assertEquals(PlaylistStatus.CANCELLED_LOADING, status(m));

            shadowOf(host.app).clearBroadcastIntents();
            handle.invoke(service, expand(m, m.screen));
            assertEquals(List.of("ERROR CANCELLED_EXPANDING"), broadcasts(m));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(m));
            assertEquals(0, m.get.get().size());
            service.onDestroy();
        }
    }
}
