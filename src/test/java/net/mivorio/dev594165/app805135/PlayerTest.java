/*
 * Runs every test once for each screen class that screens returns, each time with a new Host whose
 * AudioService is read before any launch; the screen later binds to that same instance. Each user
 * action goes through a helper that clicks and then settles the host. idle moves the main looper's
 * clock forward and settles again, so positions and labels can be checked in milliseconds of media
 * time.
 */
package net.mivorio.dev594165.app805135;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The player as a user meets it on each of the two screens with controls: a tap on a
 * row plays the track through the one AudioService, and the controls follow its broadcasts.
 * The host gives every track 2000 ms of media; the player's clock is the main looper's.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] { { Audio323540.class }, { Audio323541.class } });
    }

    private final Host host = new Host();
    /**
     * Read straight from the host's map, which the Host constructor filled, so it is the service
     * every screen in the test binds.
     */
    private final AudioService service = host.service(AudioService.class);
    private final Class<? extends Activity> screen;

    public PlayerTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        Activity a = host.launch(screen).get();
        // Audio323541 starts its first track on a fresh launch, Audio323540 waits for a tap.
        assertEquals(screen == Audio323541.class, service.isPlaying());

        tapRow(a, 1);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertShowsPause(a, true);
        assertEquals(service.getPlaylist().getItem(1).title, text(a, R.id.track_title));
        assertEquals("0:00", text(a, R.id.time_current));
        // The 2000 ms the host gives each track shows as "0:02", and the seek bar's maximum is the
        // same 2000.
        assertEquals("0:02", text(a, R.id.time_total));
        SeekBar bar = a.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        assertEquals(2000, bar.getMax());
        assertTrue(row(a, 1).isActivated());
        assertFalse(row(a, 0).isActivated());

        // 1000 ms of looper time moves the position to about 1000 ms, which shows as "0:01".
        idle(1000);
        assertEquals("0:01", text(a, R.id.time_current));
        // The bar must be within 50 ms of the service's position.
        assertEquals(service.getPosition(), bar.getProgress(), 50);
    }

    @Test
    public void pausePlayNextPreviousAndStopDoWhatTheySay() {
        ActivityController<? extends Activity> controller = host.launch(screen);
        Activity a = controller.get();
        tapRow(a, 0);
        // Plays for 500 ms first so the pause happens past the start of the track.
        idle(500);

        click(a, R.id.pause);
        int pausedAt = service.getPosition();
        assertTrue(service.isPaused());
        assertShowsPause(a, false);
        View time = a.findViewById(R.id.time_current);
        idle(500);
        int blink = time.getVisibility();
        idle(500);
        // Two readings 500 ms apart must differ while paused, and the position must not move.
        assertNotEquals("the time blinks while paused", blink, time.getVisibility());
        assertEquals(pausedAt, service.getPosition());

        click(a, R.id.play);
        assertTrue(service.isPlaying());
        assertShowsPause(a, true);
        assertEquals(View.VISIBLE, time.getVisibility());
        idle(500);
        // After resuming and 500 ms of play the position is pausedAt plus 500, within 50 ms.
        assertEquals("resumed where it paused", pausedAt + 500, service.getPosition(), 50);

        click(a, R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(service.getPlaylist().getItem(1).title, text(a, R.id.track_title));
        assertTrue(row(a, 1).isActivated());
        assertTrue(service.isPlaying());

        click(a, R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(service.getPlaylist().getItem(0).title, text(a, R.id.track_title));
        assertTrue(service.isPlaying());

        // Stop is an options menu item, not a button.
        shadowOf(a).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(service.isStopped());
        assertShowsPause(a, false);
        assertEquals("0:00", text(a, R.id.time_current));
        assertEquals("", text(a, R.id.track_title));

        tapRow(a, 0);
        click(a, R.id.pause);
        // The screen is destroyed while paused, the state in which the time label would otherwise
        // blink.
        controller.pause().stop().destroy();
        idle(500);
        int shown = time.getVisibility();
        idle(500);
        assertEquals("a destroyed screen stops blinking", shown, time.getVisibility());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        Activity a = host.launch(screen).get();
        tapRow(a, 0);
        SeekBar bar = a.findViewById(R.id.seekbar);

        long now = SystemClock.uptimeMillis();
        // The touch lands at three quarters of the bar's width; with a maximum of 2000 that is
        // about 1500, hence the check for more than 1000.
        float x = bar.getWidth() * 0.75f, y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
        host.settle();

        assertTrue(bar.getProgress() > 1000);
        // After settling, the service's position equals the bar's progress exactly.
        assertEquals(bar.getProgress(), service.getPosition());
        assertEquals(TimeFormatter.formatTime(bar.getProgress()), text(a, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsChangeModeIconToastAndSetting() {
        Activity a = host.launch(screen).get();
        // The third track is used so the repeat-one check happens where a track would otherwise
        // end the list.
        tapRow(a, 2);
        SharedPreferences settings = a.getSharedPreferences(
                "net.mivorio.dev594165.app805135.AudioActivity", 0);
        ImageView repeat = a.findViewById(R.id.indicator_repeat);

        click(a, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", settings.getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // 2100 ms passes the track's 2000 ms end, so it must restart, and the position after the
        // restart is below 2000.
        idle(2100);
        assertTrue("the last track plays again", service.isPlaying());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.getPosition() < 2000);

        // The repeat button cycles from ONE_TRACK to ALL_TRACKS to OFF.
        click(a, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(a, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", settings.getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        ImageView shuffle = a.findViewById(R.id.indicator_shuffle);
        // The shuffle state shows only through the icon's color filter, so the filter seen before
        // the first click is the off state compared against.
        Object offTint = shuffle.getColorFilter();
        click(a, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", settings.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertNotEquals(offTint, shuffle.getColorFilter());
        click(a, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", settings.getString("PLAYLIST_MODE", null));
        assertEquals(offTint, shuffle.getColorFilter());
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheErrorAsItsTitle() {
        Activity a = host.launch(screen).get();
        AudioItem item = ((TrackListAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).getItem(2);
        // Fails the data source the player will open for row 2: an asset track maps to the host's
        // name for the screen's asset folder joined with the item's url, and any other track to
        // its url.
        ShadowMediaPlayer.addException(DataSource.toDataSource(item.isAsset()
                ? Host.asset(screen.getSimpleName() + "/" + item.url) : item.url), new IOException("no"));

        tapRow(a, 2);
        assertTrue(service.isStopped());
        assertShowsPause(a, false);
        assertEquals("Unable to play " + item.title, text(a, R.id.track_title));
    }

    @Test
    public void nextAndPreviousOnlyMoveTheSelectionWhileAnotherScreensListPlays() {
        // The other screen plays its own list, and its controller is paused and stopped but not
        // destroyed before this screen opens.
        Class<? extends Activity> otherScreen = (screen == Audio323540.class) ? Audio323541.class : Audio323540.class;
        ActivityController<? extends Activity> other = host.launch(otherScreen);
        tapRow(other.get(), 0);
        AudioItem playing = service.getCurrentItem();
        other.pause().stop();
        Activity a = host.launch(screen).get();
        assertTrue(service.isPlaying());

        click(a, R.id.next);
        click(a, R.id.next);
        assertTrue(row(a, 1).isActivated());
        click(a, R.id.prev);
        assertTrue(row(a, 0).isActivated());
        assertFalse(row(a, 1).isActivated());
        assertShowsPause(a, false);
        // Next and previous here move only the highlight; the controls show play and the seek bar
        // is disabled because this screen's list is not the one playing.
        assertFalse(a.findViewById(R.id.seekbar).isEnabled());

        assertTrue(service.isPlaying());
        // The very same item object is still playing, so the other list was never switched.
        assertSame(playing, service.getCurrentItem());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    private void assertShowsPause(Activity a, boolean pause) {
        assertEquals(pause ? View.GONE : View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(pause ? View.VISIBLE : View.GONE, a.findViewById(R.id.pause).getVisibility());
    }

    private void idle(long ms) {
        // idleFor moves the looper clock forward, running everything that falls due, and settle
        // then delivers the intents that started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.settle();
    }

    private void click(Activity a, int id) {
        a.findViewById(id).performClick();
        host.settle();
    }

    private void tapRow(Activity a, int i) {
        row(a, i).performClick();
        host.settle();
    }

    private static View row(Activity a, int i) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so i must be
        // a row on screen.
        return ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
