/*
 * Covers track info on the two screens with their own lookup code, and paths shared by all
 * screens: an unreadable status answer, an unreadable file and a cancelled lookup. Audio323540
 * gets its stream item through askA40, which sets pendingItem and shows dialog 3 directly, while
 * the other screens go through the saved playlist from open and the context menu.
 * cancellingProgressCancelsLookup swaps the AsyncTask executor so lookups wait in a list, cancels
 * the progress dialog, and only then lets them run, proving a cancelled lookup shows nothing and
 * never reaches the server.
 */
package net.mivorio.dev594165.app805135;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Track info on Audio323540 (its inline InfoListener flow) and Audio323541 (its TrackInfo
 * helpers). Audio323540's list is its fixed three assets and it takes no other playlist, so its
 * live-stream lookups are driven through its onPrepareDialog(3) with a stream item.
 */
public class TrackInfoTest extends TrackInfoBase {

    /** Audio323540 has no stream row: the item goes where its "Track info" choice puts it. */
    private void askA40(Audio323540 screen, String url) {
        // pendingItem must be set before showDialog, since the dialog flow reads the item from it.
        screen.pendingItem = new AudioItem(url, "Local radio", "Radio on this machine", AudioItem.StreamType.STREAM);
        screen.showDialog(3);
    }

    /** Audio323540's own InfoListener flow (Audio323541's listener is in TrackInfoScreensTest). */
    @Test
    public void liveStreamShowsTitleAndServerStatus() throws Exception {
        Audio323540 a40 = host.launch(Audio323540.class).get();
        askA40(a40, base + "/live");
        host.settle();
        assertEquals("Local radio" + NL + NL + "Night Drive, Part 2", shown(R.id.title_text));
        assertEquals(STATUS_LINES, shown(R.id.shoutcast_text));
        // Exactly one request: the lookup asks the server once for the status page.
        assertEquals(1, statusRequests.get());
    }

    /** A page that is no status line, and a server that hangs up: each url is asked once only. */
    @Test
    public void unreadableStatusShowsTitleOnlyAndIsNotFetchedAgain() throws Exception {
        // Two failing answers: a page whose comma-separated fields are not the numbers of a status
        // line, and null, where the server hangs up.
        for (String answer : new String[] {"<html><body>It works, yes, it, does, 1, 2</body></html>", null}) {
            page = answer;
            Audio323541 a41 = open(Audio323541.class);
            // Both screens use the same URL on one server, so the count covers the lookups of
            // each.
            Audio323540 a40 = host.launch(Audio323540.class).get();
            int asked = statusRequests.get();
            for (int round = 0; round < 2; round++) {
                chooseTrackInfo(a41, STREAM);
                host.settle();
                assertTitleOnly("Local radio", "Radio on this machine");
                askA40(a40, base + "/live");
                host.settle();
                assertTitleOnly("Local radio", "Radio on this machine");
                if (round == 0)
                    assertTrue(statusRequests.get() >= asked + 2);
                else
                    assertEquals(asked, statusRequests.get());
                asked = statusRequests.get();
            }
        }
    }

    /** A file the retriever can't read shows title and description; no tags linger from before. */
    @Test
    public void unreadableFileShowsTitleOnly() throws Exception {
        // The remote file fails with an exception, while the asset gets an artist, so the dialog
        // that follows shows whether tags from the asset are left over.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(base + "/song.mp3"),
                new IllegalArgumentException("not audio"));
        for (Class<? extends Activity> type : List.of(Audio323541.class, Audio323542.class, Audio323543.class)) {
            ShadowMediaMetadataRetriever.addMetadata(Host.asset(type.getSimpleName() + "/low_tone.wav"),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Testers");
            Activity screen = open(type);
            chooseTrackInfo(screen, ASSET);
            host.settle();
            // The tagged asset is looked up first, so its artist has been shown before the remote
            // file fails.
            assertEquals("The Testers", shown(R.id.artist_text));
            infoDialog().dismiss();
            chooseTrackInfo(screen, REMOTE);
            host.settle();
            assertTitleOnly("Remote song", "A file on this machine");
        }
    }

    @Test
    public void assetOnA40ShowsTitleAndDescription() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(Host.asset("Audio323540/low_tone.wav"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Testers");
        Audio323540 a40 = host.launch(Audio323540.class).get();
        chooseTrackInfo(a40, 0);
        host.settle();
        assertEquals("Low tone", shown(R.id.title_text));
        // Audio323540 shows its own fixed item's description, not one from any saved playlist.
        assertEquals("A short tone at 220 Hz", shown(R.id.description_text));
        // The artist added for this asset does not show: on Audio323540 the asset's dialog carries
        // only title and description.
        assertNull(shown(R.id.artist_text));
        assertNull(shown(R.id.shoutcast_text));
    }

    @Test
    public void missingAssetOnA41ShowsToast() throws Exception {
        Audio323541 a41 = open(Audio323541.class);
        chooseTrackInfo(a41, MISSING);
        host.settle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // The latest dialog is the progress dialog, now closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(infoDialog());
    }

    /** Cancelling the progress dialog cancels the lookup before it runs: no dialog follows. */
    @Test
    public void cancellingProgressCancelsLookup() throws Exception {
        List<Class<? extends Activity>> screens = List.of(Audio323540.class, Audio323541.class,
                Audio323542.class, Audio323543.class);
        for (Class<? extends Activity> type : screens) {
            // Audio323540 takes no playlist, so it is launched directly; the others are opened on
            // the saved playlist.
            Activity screen = type == Audio323540.class ? host.launch(type).get() : open(type);
            List<Runnable> held = holdTasks();
            // Audio323540's row 0 is its first asset; the other screens use their stream row.
            chooseTrackInfo(screen, type == Audio323540.class ? 0 : STREAM);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(type.getSimpleName(), progress instanceof ProgressDialog && progress.isShowing());
            // The cancel happens while the lookup still waits in the held list, so it is cancelled
            // before it runs.
            progress.cancel();
            host.settle();
            // Tasks from here on run at once on the caller, and the held ones are run now, after
            // the cancel.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            held.forEach(Runnable::run);
            host.settle();
            assertFalse(type.getSimpleName(), progress.isShowing());
            assertNull(type.getSimpleName(), infoDialog());
        }
        // No screen's lookup reached the server, so every cancelled stream lookup stopped before
        // its request.
        assertEquals(0, statusRequests.get());
    }

    /** Host step: background tasks wait in a list instead of running at once, until set back. */
    private static List<Runnable> holdTasks() {
        // Each AsyncTask handed to the executor is added to the list instead of being run; the
        // override lasts until the executor is replaced again.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }
}
