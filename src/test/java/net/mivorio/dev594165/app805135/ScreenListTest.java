/*
 * Checks how each screen gets its list. The three expandable screens build their list on a first
 * start, announce that through broadcasts named after their playlist manager and write a JSON
 * file; on a later start they read that file back instead. A test edits the file between the two
 * starts so the second list can only come from it. The fixed screen Audio323540 is shown never to
 * touch its manager or file, and all four screens are checked as launcher entries.
 */
package net.mivorio.dev594165.app805135;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The screens' lists: expanded and saved on the first start, loaded from the saved file on the next. */
@RunWith(RobolectricTestRunner.class)
public class ScreenListTest {

    private final Host host = new Host();

    /**
     * Reads titles only from laid-out children, so the result follows what is on screen rather
     * than the adapter's full contents.
     */
    private static List<String> rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        return rows;
    }

    /**
     * Keeps the manager broadcasts of one screen and strips their common prefix, e.g.
     * "net.mivorio.dev594165.app805135.Audio323541.PlaylistManager.broadcast.PLAYLIST_SAVED"
     * becomes "PLAYLIST_SAVED"; broadcasts from other screens' managers fail the prefix test.
     */
    private List<String> managerBroadcasts(String screen) {
        String prefix = "net.mivorio.dev594165.app805135." + screen + ".PlaylistManager.broadcast.";
        List<String> sent = new ArrayList<>();
        for (Intent b : shadowOf(host.app).getBroadcastIntents()) {
            if (b.getAction().startsWith(prefix))
                sent.add(b.getAction().substring(prefix.length()));
        }
        return sent;
    }

    @Test
    public void expandableScreensExpandOnTheFirstStartAndLoadOnTheNext() throws Exception {
        for (Class<? extends Activity> type : List.of(Audio323541.class, Audio323542.class, Audio323543.class)) {
            String screen = type.getSimpleName();
            File saved = new File(host.app.getFilesDir(), screen + "_playlist.json");
            // Clearing first means only the broadcasts of this screen's first start are counted.
            shadowOf(host.app).clearBroadcastIntents();

            ActivityController<? extends Activity> first = host.launch(type);
            assertEquals(screen, List.of("Low tone", "High tone", "Local radio"), rows(first.get()));
            List<String> sent = managerBroadcasts(screen);
            // containsAll checks presence and not order, so other broadcasts may come between
            // these three.
            assertTrue(screen + " " + sent, sent.containsAll(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED")));
            assertTrue(screen, saved.exists());
            // The first screen is taken down and settled before the file is edited, so nothing
            // from it can rewrite the file afterwards.
            first.pause().stop().destroy();
            host.settle();

            // The next start shows what the file holds, without expanding again.
            JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
            // Changing the first title proves the second start reads the file: an expanded list
            // would still say "Low tone".
            json.getJSONArray("tracks").getJSONObject(0).put("title", "Saved low tone");
            Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            shadowOf(host.app).clearBroadcastIntents();

            ActivityController<? extends Activity> next = host.launch(type);
            assertEquals(screen, List.of("Saved low tone", "High tone", "Local radio"), rows(next.get()));
            sent = managerBroadcasts(screen);
            assertTrue(screen + " " + sent, sent.contains("PLAYLIST_LOADED"));
            // Neither event may occur on the second start: the list must not be expanded again,
            // nor reported as not loaded.
            assertFalse(screen + " " + sent, sent.contains("PLAYLIST_EXPANDED") || sent.contains("PLAYLIST_NOT_LOADED"));
            next.pause().stop().destroy();
            host.settle();
        }
    }

    @Test
    public void fixedScreenListsItsThreeTracksWithoutItsManager() {
        Activity screen = host.launch(Audio323540.class).get();
        assertEquals(List.of("Low tone", "Middle tone", "High tone"), rows(screen));
        // The manager of Audio323540 stays UNKNOWN, sends nothing and saves no file, since its
        // three rows are fixed.
        assertEquals(PlaylistStatus.UNKNOWN, Audio323540_PlaylistManager.getStatus(host.app));
        assertEquals(List.of(), managerBroadcasts("Audio323540"));
        assertFalse(new File(host.app.getFilesDir(), "Audio323540_playlist.json").exists());

        // All four screens open from the launcher.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        // The regex drops everything up to the last dot, leaving simple class names; sorting makes
        // the check independent of query order.
        assertEquals(List.of("Audio323540", "Audio323541", "Audio323542", "Audio323543"), host.app.getPackageManager()
                .queryIntentActivities(main, 0).stream().map(info -> info.activityInfo.name.replaceAll(".*\\.", "")).sorted().toList());
    }
}
