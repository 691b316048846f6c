/*
 * Runs the track-info lookups of the expandable screens against the local server and the shadow
 * metadata retriever, each screen opened on the saved four-row playlist from open. A live stream
 * must show a progress dialog, then its title, the stream title and status lines from the server
 * page; tagged files must show artist, album and year; a stream whose page is no status line is
 * remembered and not asked again; a missing asset ends in an error toast.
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

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * Track info on Audio323542 and Audio323543 through their TrackInfoDialogListener,
 * TrackInfoCallbackImpl, ShowTrackInfoRunnable and ErrorToastRunnable, each on the playlist it loads;
 * the stream and tag paths also on Audio323541, whose listener and callback take the same steps.
 */
public class TrackInfoScreensTest extends TrackInfoBase {

    /**
     * The two screens whose lookups the last two tests cover; the first two tests add Audio323541
     * by hand.
     */
    private static final List<Class<? extends Activity>> SCREENS = List.of(Audio323542.class, Audio323543.class);

    @Test
    public void streamShowsTitleAndServerStatus() throws Exception {
        for (Class<? extends Activity> type : List.of(Audio323541.class, Audio323542.class, Audio323543.class)) {
            chooseTrackInfo(open(type), STREAM);
            Dialog progress = ShadowDialog.getLatestDialog();
            // The lookup is pending at this point, so a progress dialog must be showing before
            // anything settles.
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            host.settle();
            assertFalse(progress.isShowing());
            // The item title, a blank line, then the stream title taken from the page, comma
            // included.
            assertEquals("Local radio" + NL + NL + "Night Drive, Part 2", shown(R.id.title_text));
            assertEquals(STATUS_LINES, shown(R.id.shoutcast_text));
            assertEquals("Radio on this machine", shown(R.id.description_text));
            assertNull(shown(R.id.artist_text));
        }
    }

    /** Tags of an asset and of a remote file, also on Audio323541, whose callback shows them too. */
    @Test
    public void taggedFilesShowArtistAlbumAndYear() throws Exception {
        for (Class<? extends Activity> type : List.of(Audio323541.class, Audio323542.class, Audio323543.class)) {
            // Metadata is keyed by the source the retriever gets: the screen's own asset path from
            // Host.asset, or the remote file's URL on this server.
            for (String source : new String[] {Host.asset(type.getSimpleName() + "/low_tone.wav"), base + "/song.mp3"}) {
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Testers");
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Loopback");
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
            }
            // The metadata is added before the screen opens, so it is in place for the first
            // lookup.
            Activity screen = open(type);
            for (int row : new int[] {ASSET, REMOTE}) {
                chooseTrackInfo(screen, row);
                host.settle();
                assertEquals(row == ASSET ? "Low tone" : "Remote song", shown(R.id.title_text));
                assertEquals("The Testers", shown(R.id.artist_text));
                assertEquals("Loopback", shown(R.id.album_text));
                assertEquals("2024", shown(R.id.year_text));
                // A plain file shows no server status, even on the same server as the stream.
                assertNull(shown(R.id.shoutcast_text));
                infoDialog().dismiss();
            }
        }
    }

    /** A stream whose page was no status line is known-bad: shown from the item, not fetched again. */
    @Test
    public void knownBadStreamShowsTitleOnly() throws Exception {
        // A page with no comma-separated status line, unlike STATUS_PAGE.
        page = "<html><body>Not a radio</body></html>";
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type);
            int asked = statusRequests.get();
            chooseTrackInfo(screen, STREAM);
            host.settle();
            assertTitleOnly("Local radio", "Radio on this machine");
            // The first lookup must reach the server at least once.
            assertTrue(statusRequests.get() > asked);
            asked = statusRequests.get();
            chooseTrackInfo(screen, STREAM);
            host.settle();
            assertTitleOnly("Local radio", "Radio on this machine");
            // The second lookup makes no new request: the stream is now shown from the item alone.
            assertEquals(asked, statusRequests.get());
        }
    }

    @Test
    public void missingAssetShowsToast() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            chooseTrackInfo(open(type), MISSING);
            Dialog progress = ShadowDialog.getLatestDialog();
            host.settle();
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
            // The progress dialog closes even though the lookup failed.
            assertFalse(progress.isShowing());
            assertNull(infoDialog());
            // Clears toasts so the next screen's check cannot pass on this one's toast.
            ShadowToast.reset();
        }
    }
}
