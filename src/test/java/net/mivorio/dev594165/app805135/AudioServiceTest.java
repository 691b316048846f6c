/*
 * Drives AudioService through the intents and calls a screen uses and checks what it reports, both
 * through its getters and through broadcasts recorded by listen(). Time is advanced by hand with
 * idle(), so each check sees the state after exactly that much playback. Each test builds its
 * playlist with tones() and registers the receiver itself when it checks broadcasts.
 */
package net.mivorio.dev594165.app805135;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService's own rules, driven by the intents and calls the screens use, heard through the
 * broadcasts the screens' receivers read. The list is Audio323540's three 2000 ms tones.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String PKG = "net.mivorio.dev594165.app805135";
    private final Host host = new Host();
    private final AudioService service = host.service(AudioService.class);
    /**
     * Filled in arrival order by the receiver from listen(); stays empty in tests that do not call
     * it.
     */
    private final List<String> heard = new ArrayList<>();

    @Test
    public void statesPositionAndDurationAreReportedAndBroadcast() {
        listen();
        service.setPlaylist(tones("Audio323540/tones"));
        // Before any track is prepared, both getters report -1.
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());

        play(0);
        send(service.getPauseAction());   // before the player is prepared: it must not start
        // Enough time for preparation to finish; the earlier pause keeps the player from starting.
        idle(500);
        assertTrue(service.isPaused());
        // The second play starts the already prepared track, so after 500 ms the position is
        // within 50 ms of 500.
        play(0);
        idle(500);
        assertTrue(service.isPlaying());
        assertEquals(500, service.getPosition(), 50);
        assertEquals(2000, service.getDuration());
        service.seekTo(1500);
        // Zero ms still runs the work already queued, which applies the seek.
        idle(0);
        assertEquals(1500, service.getPosition());
        assertEquals("Low tone", service.getTitle());

        // Position and title reset as soon as the stop intent is handled, before any looper time
        // passes.
        send(service.getStopAction());
        assertEquals(-1, service.getPosition());
        assertEquals("No track", service.getTitle());
        idle(0);
        // The second play brings no new TRACK_CHANGED or Preparing, and the seek's broadcast
        // carries 1500 as its extra.
        assertEquals(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Low tone",
                "STATE_CHANGED Paused", "STATE_CHANGED Playing", "POSITION_CHANGED 1500", "STATE_CHANGED Stopped"), heard);
    }

    @Test
    public void theEndOfATrackAdvancesByTheRepeatMode() {
        service.setPlaylist(tones("Audio323540/tones"));
        play(1);
        // 2100 ms passes the 2000 ms end of the middle tone, so playback has moved to track 2.
        idle(2100);
        assertTrue(service.isPlaying());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        // The last track ends with repeat off: playback stops and the index stays on 2.
        idle(2000);
        assertTrue("repeat off stops after the last track", service.isStopped());
        assertEquals(2, service.getPlaylist().getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        // With ALL_TRACKS the end of track 2 wraps to index 0.
        idle(2100);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aTrackThatCannotBePlayedStopsWithAnError() {
        listen();
        // The storage key's folder names assets that do not exist, so the first track fails as it
        // is loaded.
        service.setPlaylist(tones("Missing/tones"));
        play(0);
        idle(0);
        assertTrue(service.isStopped());
        assertEquals(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED Stopped", "ERROR Unable to play Low tone"), heard);

        // A 2000 ms track with no preparation delay that raises an error 500 ms into playback.
        ShadowMediaPlayer.MediaInfo breaks = new ShadowMediaPlayer.MediaInfo(2000, 0);
        breaks.scheduleErrorAtOffset(500, 1, 0);
        // Registered under the middle tone's asset data source only, so just track 1 breaks.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.asset("Audio323540/middle_tone.wav")), breaks);
        service.setPlaylist(tones("Audio323540/tones"));
        play(1);
        idle(1000);
        assertTrue(service.isStopped());
        assertEquals("no advance after an error", 1, service.getPlaylist().getCurrentIndex());
        assertEquals("ERROR Unable to play Middle tone", heard.get(heard.size() - 1));
    }

    @Test
    public void startPlaysOnlyWhenAutoStartIsOn() {
        service.setPlaylist(tones("Audio323540/tones"));
        // Set directly so START has an index to play when auto-start allows it.
        service.startIndex = 2;
        send("net.mivorio.dev594165.app805135.audio.action.START");
        // With auto-start off, START leaves the service stopped even after time passes.
        idle(100);
        assertTrue(service.isStopped());

        service.setAutoStart(true);
        send("net.mivorio.dev594165.app805135.audio.action.START");
        idle(100);
        assertTrue(service.isPlaying());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }

    /** Audio323540's tracks, as its screen builds them, under a storage key whose folder part holds the assets. */
    private Playlist tones(String storageKey) {
        // The storage key's folder part decides where the asset files are looked up, which is how
        // aTrackThatCannotBePlayedStopsWithAnError breaks them.
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.storageKey = storageKey;
        return builder.withTracks(host.app, R.array.Audio323540_track_files, R.array.Audio323540_track_titles,
                R.array.Audio323540_track_descriptions, R.array.Audio323540_track_types).build();
    }

    /** Records each broadcast the screens listen for, as its action's last part and its extra. */
    private void listen() {
        IntentFilter filter = new IntentFilter();
        // Each action is package prefix, ".broadcast." and the name, as the service sends it.
        for (String action : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR" })
            filter.addAction(PKG + ".broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String text = intent.getAction().substring((PKG + ".broadcast.").length());
                // Extras are appended in this fixed order, giving entries such as "STATE_CHANGED
                // Paused" or "POSITION_CHANGED 1500".
                for (String extra : new String[] { "STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE" })
                    if (intent.hasExtra(PKG + ".extra." + extra))
                        text += " " + intent.getExtras().get(PKG + ".extra." + extra);
                heard.add(text);
            }
        }, filter);
    }

    private void play(int index) {
        // Delivered as an explicit intent to AudioService, carrying the index under TRACK_INDEX.
        host.deliver(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(PKG + ".extra.TRACK_INDEX", index));
    }

    private void send(String action) {
        host.deliver(new Intent(action, null, host.app, AudioService.class));
    }

    private void idle(long ms) {
        // Advances the paused main looper's clock by that much and runs every task that falls due
        // in between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
