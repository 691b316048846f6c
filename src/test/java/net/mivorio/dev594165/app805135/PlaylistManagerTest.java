package net.mivorio.dev594165.app805135;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The four playlist managers, each driven with its own intents as the screens start them: LOAD
 * (fresh, missing, stale, unreadable), EXPAND with save, SAVE, CANCEL, and the status they keep.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String EXTRA = "net.mivorio.dev594165.app805135.PlaylistManager.extra.";

    private final Host host = new Host();

    /** One manager: its screen name and its static getter, setter and status reader. */
    private final class Manager {
        final String screen;
        final Class<? extends IntentService> type;
        final Supplier<Playlist> get;
        final Consumer<Playlist> set;
        final Function<ContextWrapper, PlaylistStatus> status;

        Manager(String screen, Class<? extends IntentService> type, Supplier<Playlist> get, Consumer<Playlist> set,
                Function<ContextWrapper, PlaylistStatus> status) {
            this.screen = screen;
            this.type = type;
            this.get = get;
            this.set = set;
            this.status = status;
        }

        String file() {
            return screen + "_playlist.json";
        }

        Intent intent(String action) {
            return new Intent("net.mivorio.dev594165.app805135." + screen + ".PlaylistManager.action." + action,
                    null, host.app, type).putExtra(EXTRA + "FILENAME", file());
        }

        Intent load(long maxAge) {
            return intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        }

        /** EXPAND of the named screen's arrays, saving afterwards, as the screens send it. */
        Intent expand(String arrays) {
            Intent intent = intent("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            for (String kind : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
                String name = arrays + "_track_" + kind.toLowerCase().replace("track_", "");
                intent.putExtra(EXTRA + kind + "_RES_ID",
                        host.app.getResources().getIdentifier(name, "array", host.app.getPackageName()));
            }
            return intent;
        }

        /** Runs one intent as the system does and returns the broadcasts it sent, in order. */
        List<Intent> run(Intent intent) {
            shadowOf(host.app).clearBroadcastIntents();
            host.app.startService(intent);
            host.settle();
            return broadcasts();
        }

        List<Intent> broadcasts() {
            List<Intent> sent = new ArrayList<>();
            for (Intent b : shadowOf(host.app).getBroadcastIntents()) {
                if (b.getAction().startsWith("net.mivorio.dev594165.app805135." + screen + ".PlaylistManager.broadcast."))
                    sent.add(b);
            }
            return sent;
        }

        /** The one broadcast expected, with its status extra when it has one: "ERROR ERROR_SAVING". */
        String only(List<Intent> sent) {
            assertEquals(screen + " " + sent, 1, sent.size());
            Intent b = sent.get(0);
            String status = b.getStringExtra(EXTRA + "STATUS");
            return b.getAction().substring(b.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : "");
        }

        PlaylistStatus status() {
            return status.apply(host.app);
        }

        /** The seed playlist the screens hand the manager before an EXPAND. */
        Playlist seed(String folder) {
            Playlist.Builder builder = new Playlist.Builder(host.app);
            builder.storageKey = folder + "/playlist";
            builder.playlistType = Playlist.PlaylistType.AUTOMATIC;
            Playlist seed = builder.build();
            seed.name = "Seed";
            seed.artist = "Artist";
            return seed;
        }
    }

    private final Manager[] managers = {
        new Manager("Audio323540", Audio323540_PlaylistManager.class, Audio323540_PlaylistManager::getLoadedPlaylist,
                Audio323540_PlaylistManager::setLoadedPlaylist, Audio323540_PlaylistManager::getStatus),
        new Manager("Audio323541", Audio323541_PlaylistManager.class, Audio323541_PlaylistManager::getCurrentPlaylist,
                Audio323541_PlaylistManager::setCurrentPlaylist, Audio323541_PlaylistManager::getStatus),
        new Manager("Audio323542", Audio323542_PlaylistManager.class, Audio323542_PlaylistManager::getCurrentPlaylist,
                Audio323542_PlaylistManager::setCurrentPlaylist, Audio323542_PlaylistManager::readStatus),
        new Manager("Audio323543", Audio323543_PlaylistManager.class, Audio323543_PlaylistManager::getCurrentPlaylist,
                Audio323543_PlaylistManager::setCurrentPlaylist, Audio323543_PlaylistManager::getStatus),
    };

    private Playlist saved(Manager m) throws Exception {
        Playlist list = new Playlist.PlaylistExpander(m.screen + "/playlist", "Saved").expand(
                new String[] {"a.wav", "b.wav"}, new String[] {"A", "B"}, new String[] {"", ""},
                new String[] {"asset", "asset"}).getPlaylist();
        new Playlist.PlaylistFile(list).save(host.app, m.file());
        return list;
    }

    private Playlist readBack(Manager m) throws Exception {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(host.app, m.file());
        return file.createPlaylist(host.app);
    }

    private void setSavedTime(Manager m, long time) throws Exception {
        File file = new File(host.app.getFilesDir(), m.file());
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("savedTime", time);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void loadGivesAFreshFileAndReportsAMissingStaleOrBadOne() throws Exception {
        long day = 24 * 60 * 60 * 1000L;
        for (Manager m : managers) {
            assertEquals(PlaylistStatus.UNKNOWN, m.status());
            assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", m.only(m.run(m.load(day))));
            assertEquals(PlaylistStatus.NOT_FOUND, m.status());

            Playlist list = saved(m);
            List<Intent> sent = m.run(m.load(day));
            assertEquals("PLAYLIST_LOADED", m.only(sent));
            assertEquals(m.file(), sent.get(0).getStringExtra(EXTRA + "FILENAME"));
            assertEquals(PlaylistStatus.FRESH, m.status());
            assertTrue(m.get.get() != list && m.get.get().isSameAs(list));

            setSavedTime(m, System.currentTimeMillis() - 2 * day);
            m.set.accept(null);
            assertEquals(m.screen, "PLAYLIST_NOT_LOADED STALE", m.only(m.run(m.load(day))));
            assertEquals(PlaylistStatus.STALE, m.status());
            assertEquals(null, m.get.get());
            // A maximum age of 0 (the screens' choice while track info shows) takes any file.
            assertEquals("PLAYLIST_LOADED", m.only(m.run(m.load(0))));

            try (FileOutputStream out = host.app.openFileOutput(m.file(), 0)) {
                out.write("not json".getBytes(StandardCharsets.UTF_8));
            }
            assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", m.only(m.run(m.load(day))));
            assertEquals(PlaylistStatus.ERROR_LOADING, m.status());
        }
    }

    @Test
    public void expandReadsTheNamedArraysBroadcastsAndSaves() throws Exception {
        for (Manager m : managers) {
            m.set.accept(m.seed(m.screen));
            List<Intent> sent = m.run(m.expand(m.screen));
            assertEquals(m.screen + " " + sent, 2, sent.size());
            assertTrue(sent.get(0).getAction().endsWith(".PLAYLIST_EXPANDED"));
            assertEquals(m.screen + "/playlist", sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertTrue(sent.get(1).getAction().endsWith(".PLAYLIST_SAVED"));
            assertEquals(PlaylistStatus.SAVED, m.status());

            Playlist expanded = m.get.get();
            assertEquals(3, expanded.size());
            assertEquals("Low tone", expanded.getItem(0).title);
            // Audio323540's arrays list three assets; the others one m3u with a live stream last.
            assertEquals(m.screen.equals("Audio323540"), !expanded.getItem(2).streamInfo.isLive());
            assertEquals("Seed|Artist", expanded.name + "|" + expanded.artist);
            assertTrue(readBack(m).isSameAs(expanded));

            // No seed playlist, or an m3u that can't be read, is an expansion error.
            m.set.accept(null);
            assertEquals("ERROR ERROR_EXPANDING", m.only(m.run(m.expand(m.screen))));
            m.set.accept(m.seed("Nowhere"));
            assertEquals("ERROR ERROR_EXPANDING", m.only(m.run(m.expand("Audio323541"))));
            assertEquals(PlaylistStatus.ERROR_EXPANDING, m.status());
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsThatThereIsNone() throws Exception {
        for (Manager m : managers) {
            m.set.accept(null);
            assertEquals("ERROR ERROR_SAVING", m.only(m.run(m.intent("SAVE"))));
            assertEquals(PlaylistStatus.ERROR_SAVING, m.status());
            assertFalse(new File(host.app.getFilesDir(), m.file()).exists());

            Playlist list = m.seed(m.screen);
            m.set.accept(list);
            assertEquals("PLAYLIST_SAVED", m.only(m.run(m.intent("SAVE"))));
            assertEquals(PlaylistStatus.SAVED, m.status());
            assertEquals("Seed", readBack(m).name);
        }
    }

    @Test
    public void cancelStopsTheWorkOfItsManager() throws Exception {
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        for (Manager m : managers) {
            saved(m);
            m.set.accept(m.seed(m.screen));
            // The CANCEL reaches onStartCommand on the main thread while the work is on its way to
            // the worker; the work then handled by the same instance reports the cancel.
            Service service = Robolectric.buildService(m.type, m.intent("CANCEL")).create().startCommand(0, 1).get();
            shadowOf(host.app).clearBroadcastIntents();
            handle.invoke(service, m.load(0));
            assertEquals("ERROR CANCELLED_LOADING", m.only(m.broadcasts()));
            assertEquals(PlaylistStatus.CANCELLED_LOADING, m.status());

            shadowOf(host.app).clearBroadcastIntents();
            handle.invoke(service, m.expand(m.screen));
            assertEquals("ERROR CANCELLED_EXPANDING", m.only(m.broadcasts()));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status());
            assertNotNull(m.get.get());
            assertEquals(0, m.get.get().size());
            service.onDestroy();
        }
    }
}
