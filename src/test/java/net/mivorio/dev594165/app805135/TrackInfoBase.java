/*
 * Sets up what every track-info test needs and gives them a user's vocabulary. startServer runs
 * before each test, starting the local server and the Host, so base is known before open writes a
 * saved playlist that points at it; open then launches the screen, which loads that file.
 * chooseTrackInfo drives the long-press and context menu, infoDialog picks the track-info dialog
 * out of whatever dialog is latest, and shown and assertTitleOnly read its rows. Subclasses change
 * page and read statusRequests to steer and count server answers.
 */
package net.mivorio.dev594165.app805135;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the track-info tests share: a SHOUTcast-like server on 127.0.0.1 (a port it picks) that
 * answers /7.html with {@link #page} and counts the requests, the saved playlist an expandable
 * screen loads (a live stream on that server, a remote file on it, an asset and a missing asset,
 * rows 0 to 3), and the user's steps: long-press a row, choose "Track info", read the dialog.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TrackInfoBase {

    /**
     * Expected multi-line texts are joined with the platform separator, matching how the dialog's
     * texts are compared.
     */
    static final String NL = System.lineSeparator();
    /**
     * The body is six comma-separated numbers and then the stream title, which keeps its own
     * comma: "5,1,12,100,4,128" becomes the five lines of STATUS_LINES (listeners 5 with 4 unique,
     * peak 12, max 100, 128 kbps) and "Night Drive, Part 2" is the title.
     */
    static final String STATUS_PAGE = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
            + "<body>5,1,12,100,4,128,Night Drive, Part 2</body></html>";
    static final String STATUS_LINES = "Stream is online" + NL + "Listeners: 5 (4 unique)" + NL
            + "Peak listeners: 12" + NL + "Max listeners: 100" + NL + "Bitrate: 128 kbps";
    /**
     * Row positions of the four tracks, in the order open writes them.
     */
    static final int STREAM = 0, REMOTE = 1, ASSET = 2, MISSING = 3;

    /**
     * Recreated for every test and stopped after it, so no request count or page carries over.
     */
    HttpServer server;
    String base;
    /** What /7.html answers; null: the server hangs up without an answer. */
    volatile String page = STATUS_PAGE;
    /**
     * The handler runs on server threads, so the count is atomic and page is volatile for the test
     * thread to read and set.
     */
    final AtomicInteger statusRequests = new AtomicInteger();
    Host host;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; backlog 0 leaves the queue length to the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            if (page == null) {
                // Closing without sending headers makes the client see a dropped connection
                // instead of an answer.
                exchange.close();
                return;
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent so the client reads the whole page and then sees the
            // end.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // base uses the port actually bound, so every track URL points at this server.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = new Host();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Saves the playlist the screen loads (as its manager saves it), then launches the screen. */
    <T extends Activity> T open(Class<T> screen) throws Exception {
        String name = screen.getSimpleName();
        // The order sets the row constants: stream 0, remote file 1, existing asset 2, missing
        // asset 3.
        JSONArray tracks = new JSONArray()
                .put(track(base + "/live", "Local radio", "Radio on this machine", "STREAM"))
                .put(track(base + "/song.mp3", "Remote song", "A file on this machine", "URL"))
                .put(track("low_tone.wav", "Low tone", "A short low tone", "ASSET"))
                .put(track("missing.wav", "Missing tone", "An asset that is not there", "ASSET"));
        // The id uses the name after its first five characters, e.g. "Audio323541" gives
        // "Audio323541/playlist_805135_594165_323541"; currentIndex -1 marks no current track.
        JSONObject playlist = new JSONObject().put("savedTime", System.currentTimeMillis())
                .put("id", name + "/playlist_805135_594165_" + name.substring(5)).put("name", name)
                .put("playlistType", "AUTOMATIC").put("ownerClassName", screen.getName())
                .put("repeatMode", "OFF").put("shuffleMode", "SEQUENTIAL").put("currentIndex", -1)
                .put("tracks", tracks);
        try (OutputStreamWriter out = new OutputStreamWriter(
                host.app.openFileOutput(name + "_playlist.json", 0), StandardCharsets.UTF_8)) {
            out.write(playlist.toString());
        }
        return host.launch(screen).get();
    }

    private static JSONObject track(String url, String title, String description, String type) throws Exception {
        return new JSONObject().put("url", url).put("title", title).put("description", description).put("type", type);
    }

    /** Long-presses the row and chooses "Track info" in its context menu, as a user does. */
    void chooseTrackInfo(Activity screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a row not laid out, so the list
        // scrolls to it and settles first.
        list.scrollToPosition(row);
        host.settle();
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        host.settle();
        // The long-press leaves the context menu as the latest dialog.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if ("Track info".equals(menu.getAdapter().getItem(i).toString())) {
                // The item's view is taken as the list's i-th child, which matches the position
                // while the menu list shows from its first item.
                menu.performItemClick(menu.getChildAt(i), i, menu.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no Track info in the context menu of row " + row);
    }

    /** The track-info dialog on screen, or null when none shows. */
    static Dialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may be a progress dialog or a menu; only a showing dialog holding the
        // title row counts as the track-info dialog.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? dialog : null;
    }

    /** The text of a row of the shown track-info dialog; null when that row is hidden. */
    static String shown(int textId) {
        Dialog dialog = infoDialog();
        assertNotNull("the track info dialog shows", dialog);
        TextView text = dialog.findViewById(textId);
        // A row the dialog hides reads as null, so callers can assertNull on rows that must not
        // show.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /** The dialog shows only the item's title and description, then the user closes it. */
    static void assertTitleOnly(String title, String description) {
        assertEquals(title, shown(R.id.title_text));
        assertEquals(description, shown(R.id.description_text));
        // Artist, album, year and the server status must all be hidden for a title-only dialog.
        for (int row : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text})
            assertNull(shown(row));
        // Closing it keeps a later infoDialog from finding this one still showing.
        infoDialog().dismiss();
    }
}
