/*
 * Drives the download cache end to end against a local HTTP server that serves the bytes of the
 * tone asset, with a Host playing the system's part. Setup writes a playlist file whose second
 * entry points at that server and then opens the screen; the screen binds the cache service that
 * the host built. Each test picks context items through choose and lets the host settle. It then
 * checks the cache service's state, the files on disk and the latest broadcast of an action. The
 * server reads body, type and release on every request, so a test sets them before its first
 * choose.
 */
package net.mivorio.dev594165.app805135;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.mivorio.dev594165.app805135.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The download cache as a user meets it on Audio323541: a playlist whose second row is
 * a url track served from this machine, and the screen's context items download (11, 12), cancel
 * (13) and delete (19) it through AudioCacheService, FileDownloader and FileDeleteTask; the cache map is
 * saved when the cache service is destroyed and loaded on the screen's next start.
 * Audio323540 is not tried: its list is fixed to asset tracks, which are never cached.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {

    /**
     * EXTRA prefixes every extra name and CACHE prefixes the cache broadcast actions, as in CACHE
     * + "DOWNLOADED".
     */
    private static final String EXTRA = "net.mivorio.dev594165.app805135.extra.";
    private static final String CACHE = "net.mivorio.dev594165.app805135.AudioCache.broadcast.";

    private HttpServer server;
    private byte[] tone;
    /**
     * Volatile because the server's handler thread reads these on each request while the test
     * thread writes them.
     */
    private volatile byte[] body;
    private volatile String type = "audio/wav";
    /** When set, the server sends the first part of the body, counts down sent, and waits for it. */
    private volatile CountDownLatch release;
    /**
     * Opened once by the handler, after the first 1000 bytes of a request made while release is
     * set; only the cancel test waits on it.
     */
    private final CountDownLatch sent = new CountDownLatch(1);
    private String url;
    private Host host;
    private ActivityController<Audio323541> screen;
    private AudioCacheService cache;

    @Before
    public void serveToneAndOpenScreen() throws Exception {
        // The asset's bytes are both what the server sends and what a cached file must equal byte
        // for byte.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("Audio323541/low_tone.wav")) {
            tone = in.readAllBytes();
        }
        body = tone;
        // Port 0 makes the system pick a free loopback port, which is read back below to build
        // url.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tone.wav", exchange -> {
            // The body is read once per request, so a test's swap never mixes two bodies in one
            // answer.
            byte[] bytes = body;
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                CountDownLatch wait = release;
                // With release set, only the first 1000 bytes go out before the handler blocks, so
                // the download is still under way when sent opens; otherwise the whole body goes
                // in one write.
                int first = (wait != null) ? 1000 : bytes.length;
                out.write(bytes, 0, first);
                // The flush pushes the first part to the client before the handler blocks; without
                // it the bytes could sit buffered and sent would open with nothing received.
                out.flush();
                if (wait != null) {
                    sent.countDown();
                    // The handler waits at most 10 s, so a response still ends if nobody counts
                    // release down.
                    wait.await(10, TimeUnit.SECONDS);
                }
                out.write(bytes, first, bytes.length - first);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared when it threw.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.wav";

        // expand takes parallel arrays, one entry per track: index 0 is the asset file and index 1
        // is the url track on this server.
        Playlist list = new Playlist.PlaylistExpander("Audio323541/playlist_805135_594165_323541", "Tones")
                .expand(new String[] {"low_tone.wav", url}, new String[] {"Low tone", "Web tone"},
                        new String[] {"A local tone", "A tone from the web"}, new String[] {"asset", "url"}).getPlaylist();
        // The file is written before start() so the screen opened there finds the two tracks.
        new Playlist.PlaylistFile(list).save(RuntimeEnvironment.getApplication(), "Audio323541_playlist.json");

        start();
    }

    @After
    public void stopServer() {
        // Releases a handler still blocked on the latch so that server.stop(0) does not leave it
        // waiting out its 10 s.
        CountDownLatch wait = release;
        if (wait != null) {
            wait.countDown();
        }
        server.stop(0);
    }

    @Test
    public void downloadAndPlayStoresTheFileThenFindsItCached() throws Exception {
        AudioService player = host.service(AudioService.class);
        assertEquals(0, player.getPlaylist().getCurrentIndex());
        // Group 11 downloads the url track and plays it once the DOWNLOADED broadcast arrives;
        // choose returns whether the screen handled the item.
        assertTrue(choose(11));
        host.settle();
        assertEquals("the downloaded track plays", 1, player.getPlaylist().getCurrentIndex());
        assertTrue(player.isPlaying());

        assertEquals(CacheState.DOWNLOADED, cache.getStatus(url));
        assertTrue(cache.isCached(url));
        assertArrayEquals(tone, Files.readAllBytes(new File(cache.getPath(url)).toPath()));
        // The cached file lives under the app's cache directory in "audio".
        assertTrue(cache.getPath(url).startsWith(new File(host.app.getCacheDir(), "audio").getPath()));
        // The temporary file is gone once the download completes.
        assertFalse(new File(cache.getTempPath(url)).exists());
        assertTrue(lastBroadcast(CACHE + "DOWNLOADED").getBooleanExtra(EXTRA + "AUTOPLAY", false));

        // a second request finds the file on disk and downloads nothing; without AUTOPLAY it plays
        // nothing
        screen.get().onTrackClick(0);
        host.settle();
        String path = cache.getPath(url);
        // Group 12 downloads without playing.
        choose(12);
        host.settle();
        assertEquals(0, player.getPlaylist().getCurrentIndex());
        assertEquals(CacheState.READY, cache.getStatus(url));
        assertEquals(path, lastBroadcast(CACHE + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // Only one file is in the cache folder, so the hit wrote no second copy.
        assertEquals(1, new File(path).getParentFile().list().length);
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        // The file is downloaded first so there is something on disk to delete.
        choose(12);
        host.settle();
        File file = new File(cache.getPath(url));
        assertTrue(file.exists());

        assertTrue(choose(19));
        host.settle();

        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        // After a delete the url's state goes back to READY, not DOWNLOADED.
        assertEquals(CacheState.READY, cache.getStatus(url));
        assertEquals(url, lastBroadcast(CACHE + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // The latch is set before the download starts, so the server stalls after its first 1000
        // bytes.
        release = new CountDownLatch(1);
        choose(12);
        // the system runs the downloader on its own worker thread: hand it the intent that way
        Intent start = shadowOf(host.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), start.getComponent().getClassName());
        // getNextStartedService has already taken the intent, so host.settle will not deliver it a
        // second time; this downloader instance is driven by hand with start id 1.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, start).create().get();
        downloader.onStartCommand(start, 0, 1);
        // The open latch shows the downloader has started reading the body before the cancel is
        // sent.
        assertTrue(sent.await(10, TimeUnit.SECONDS));
        // Polls until the cache service has taken in the DOWNLOADING state from the downloader's
        // broadcast.
        idleUntil(CacheState.DOWNLOADING);

        assertTrue(choose(13));
        // Group 13 starts the downloader with its cancel action, which is taken by hand and handed
        // to the same instance as start id 2.
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals("net.mivorio.dev594165.app805135.FileDownloader.action.CANCEL", cancel.getAction());
        downloader.onStartCommand(cancel, 0, 2);
        // Releasing the server lets a read blocked on the socket return, so the downloader can act
        // on the cancel.
        release.countDown();
        idleUntil(CacheState.CANCELLED);
        // Ends the downloader as the system would once its work is done.
        downloader.onDestroy();

        assertFalse(cache.isCached(url));
        assertFalse(new File(cache.getPath(url)).exists());
        assertFalse(new File(cache.getTempPath(url)).exists());
    }

    @Test
    public void anHtmlAnswerEndsInError() {
        // The Content-Type carries a charset parameter, and the error's FILE extra still contains
        // "text/html".
        type = "text/html; charset=utf-8";
        body = "<html><body>Not here</body></html>".getBytes(StandardCharsets.UTF_8);
        choose(12);
        host.settle();

        assertEquals(CacheState.ERROR, cache.getStatus(url));
        assertFalse(cache.isCached(url));
        assertFalse(new File(cache.getPath(url)).exists());
        assertFalse(new File(cache.getTempPath(url)).exists());
        assertTrue(lastBroadcast(CACHE + "ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
    }

    @Test
    public void theMapSavedOnDestroyIsLoadedOnTheNextStart() {
        choose(12);
        host.settle();
        String path = cache.getPath(url);
        // restart destroys the cache service, which saves the map, then builds a new Host and
        // screen, which load it.
        restart();

        assertEquals(CacheState.DOWNLOADED, cache.getStatus(url));
        assertEquals(path, cache.getPath(url));
        assertTrue(cache.isCached(url));

        // the loader's map as the system carries a broadcast: through a Parcel
        Intent result = parcelled(lastBroadcast("net.mivorio.dev594165.app805135.AudioCacheLoader.broadcast.LOADED"));
        // The extras class loader set in parcelled lets this unparcel as an AudioCacheMap.
        AudioCacheMap map = result.getParcelableExtra(EXTRA + "AUDIO_CACHE");
        assertNotNull(map);
        assertEquals(CacheState.DOWNLOADED, map.getStatus(url));
        assertEquals(path, map.getPath(url));
        assertTrue(map.isCached(url));
    }

    @Test
    public void aCacheFileCutShortDoesNotStopTheCacheBeingKept() throws Exception {
        stop();
        // Overwrites the cache file with a four-byte count and no item, so the next load meets a
        // file that ends too soon.
        try (OutputStream out = host.app.openFileOutput("Audio323541_cache.dat", 0)) {
            out.write(new byte[] {0, 0, 0, 1}); // a count of one item, and no item
        }
        // The start must not fail on that file, and the download and restart that follow show the
        // map is still saved and loaded.
        start();
        choose(12);
        host.settle();
        restart();

        assertEquals(CacheState.DOWNLOADED, cache.getStatus(url));
        assertTrue(cache.isCached(url));
    }

    /** Opens the screen as the launcher does, with a new host for the services it binds. */
    private void start() {
        // A new Host each time gives the screen freshly built and freshly bound services, so
        // nothing carries over except what the app saved to files.
        host = new Host();
        screen = host.launch(Audio323541.class);
        cache = host.service(AudioCacheService.class);
    }

    /** The screen stops and, unbound, the cache service is destroyed, as the system does. */
    private void stop() {
        screen.stop();
        // The bound cache service is destroyed by hand because nothing here ends it on unbind; the
        // settle afterwards runs whatever its destruction started.
        cache.onDestroy();
        host.settle();
    }

    private void restart() {
        stop();
        start();
    }

    /** Hands the screen the context item of this group for the url track, as the system does. */
    private boolean choose(int group) {
        // The item id is 1 and the group id picks the action; the screen dispatches on the group.
        RoboMenuItem item = new RoboMenuItem(1);
        item.setGroupId(group);
        return screen.get().onContextItemSelected(item);
    }

    private Intent lastBroadcast(String action) {
        Intent found = null;
        // Every broadcast is scanned so the latest one with that action wins.
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        // The action is the message, so a missing broadcast names itself.
        assertNotNull(action, found);
        return found;
    }

    private void idleUntil(CacheState state) throws InterruptedException {
        // Polls for at most 1000 rounds of 10 ms, about 10 s. The sleep gives the downloader's
        // thread time, and each idle runs what it posted to the main looper.
        for (int i = 0; i < 1000 && cache.getStatus(url) != state; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails with the last state seen if the wanted state never came.
        assertEquals(state, cache.getStatus(url));
    }

    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            // The intent is written and then rewound to 0 before reading, so the copy starts at
            // the first byte written.
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            // Without this loader the parcelled extras could not find the AudioCacheMap class when
            // read.
            copy.setExtrasClassLoader(AudioCacheMap.class.getClassLoader());
            return copy;
        } finally {
            // The parcel goes back to the pool whether or not the copy succeeded.
            parcel.recycle();
        }
    }
}
