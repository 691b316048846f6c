/*
 * Drives the two fixed screens through Robolectric as a user would and checks what they show and
 * do: their action bar and rows, the track context menu (with and without telephony), the options
 * menu and its stored shuffle and repeat modes, the refresh progress, and the write-settings
 * confirm dialog. The static helpers longPress, items and choose form one chain: a long-press
 * yields the latest alert dialog, items reads its titles from the shadow's adapter, and choose
 * clicks by title so positions never need hard-coding. Each test launches fresh screens from one
 * shared Host; state the screens store persists between launches, so tests that change it set it
 * back.
 */
package net.mivorio.dev594165.app805135;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Adapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Audio323540 and Audio323541: the action bar, the list, the context and options menus, the confirm dialog. */
@RunWith(RobolectricTestRunner.class)
public class ScreenFrameTest {

    /**
     * One Host per test instance; every launch, service lookup and settle in this class goes
     * through it.
     */
    private final Host host = new Host();

    /** Long-presses a row as a user does and returns the context menu's dialog. */
    static AlertDialog longPress(Activity screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // performLongClick returns true only when a listener took the press, so a row without a
        // long-press handler fails here rather than on a stale dialog below.
        assertTrue(list.getChildAt(row).performLongClick());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The titles of the context menu's items. */
    static List<String> items(AlertDialog menu) {
        // The shadow exposes the list adapter behind the dialog's items; its entries are turned to
        // strings so they compare directly with expected titles.
        Adapter adapter = shadowOf(menu).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            titles.add(String.valueOf(adapter.getItem(i)));
        return titles;
    }

    /** Chooses the context menu item with this title. */
    static void choose(AlertDialog menu, String title) {
        // Finding the position by title keeps this right when items come and go, e.g. "Set as
        // notification sound" is position 2 with telephony and position 1 without it.
        shadowOf(menu).clickOnItem(items(menu).indexOf(title));
    }

    /** What the system's write-settings screen switches: whether this app may write settings. */
    static void allowWriteSettings(Activity screen, boolean allowed) {
        // The mode is keyed by this process's uid and the screen's package, so it applies to the
        // app under test; MODE_ERRORED stands for a switch turned off.
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), screen.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void screensOpenWithTitleAndTracks() {
        check(host.launch(Audio323540.class).get(), "Audio 323540", "Low tone", "Middle tone", "High tone");
        check(host.launch(Audio323541.class).get(), "Audio 323541", "Low tone", "High tone", "Local radio");
    }

    /**
     * Checks one launched screen: a showing bar with the given title, no Up flag, and one laid-out
     * row per expected track, in order.
     */
    private void check(Activity screen, String title, String... tracks) {
        ActionBar bar = screen.getActionBar();
        assertTrue(bar.isShowing());
        assertEquals(title, bar.getTitle().toString());
        // No parent screen exists, so there is no Up.
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Child count equals the track count only while every row is laid out; all expected lists
        // here are short enough for that.
        assertEquals(tracks.length, list.getChildCount());
        for (int i = 0; i < tracks.length; i++)
            assertEquals(tracks[i], ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void longPressOpensTheTrackMenu() {
        for (Class<? extends Activity> type : Arrays.asList(Audio323540.class, Audio323541.class)) {
            Activity screen = host.launch(type).get();
            AlertDialog menu = longPress(screen, 1);
            // Row 1 differs per screen (Middle tone against High tone), so the menu title proves
            // it names the pressed row and not a fixed track.
            assertEquals(type == Audio323540.class ? "Middle tone" : "High tone", shadowOf(menu).getTitle().toString());
            assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                    "Set as alarm sound", "Share"), items(menu));
            // Closes the first menu so the second long-press below opens a fresh one on a screen
            // with no dialog showing.
            menu.dismiss();

            // Without telephony there is no ringtone to set.
            shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            assertEquals(Arrays.asList("Track info", "Set as notification sound", "Set as alarm sound", "Share"),
                    items(longPress(screen, 0)));
            // Restores a phone type so the next screen in the loop, which shares the same
            // telephony service shadow, starts with the ringtone item again.
            shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        }
    }

    @Test
    public void optionsMenuOfEachScreen() {
        for (Class<? extends Activity> type : Arrays.asList(Audio323540.class, Audio323541.class)) {
            Activity screen = host.launch(type).get();
            Menu menu = shadowOf(screen).getOptionsMenu();
            assertTrue(menu.findItem(R.id.share).isVisible());
            // findItem returns null for an item the menu lacks, so this asserts refresh exists on
            // Audio323541 and is absent on Audio323540.
            assertEquals(type == Audio323541.class, menu.findItem(R.id.refresh) != null);
            assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
            assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());

            assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
            // With nothing played yet, going to the current track gives only this toast.
            assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

            // The chosen modes are stored: the screen opened again checks them.
            shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
            shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
            // A new launch builds a new activity and menu, so the checked items can only come from
            // the stored modes.
            screen = host.launch(type).get();
            menu = shadowOf(screen).getOptionsMenu();
            assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
            // Both modes go back to off so the next screen in the loop again opens with off
            // checked, as its first checks require.
            shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
            shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);

            // Stop stops the player (Audio323541 plays its first track on a fresh launch).
            assertEquals(type == Audio323540.class, host.service(AudioService.class).isStopped());
            assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
            host.settle();
            // Read only after host.settle(), so the stop is checked once the work queued by the
            // click has run.
            assertTrue(host.service(AudioService.class).isStopped());
        }
    }

    @Test
    public void refreshShowsProgressWhileThePlaylistExpands() {
        Activity screen = host.launch(Audio323541.class).get();
        // The item is fetched before the click so the same MenuItem shows its action view
        // expanding and collapsing.
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        // After settling, the expanded playlist holds three tracks, matching the rows Audio323541
        // shows at launch.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void writeSettingsConfirmDialogCancelDropsTheRequest() {
        for (Class<? extends Activity> type : Arrays.asList(Audio323540.class, Audio323541.class)) {
            Activity screen = host.launch(type).get();
            // Storage permission is granted and the write-settings switch turned off, so the only
            // missing permission is the one that brings up the confirm dialog.
            shadowOf(host.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            allowWriteSettings(screen, false);
            choose(longPress(screen, 0), "Set as notification sound");

            // The latest dialog is now the confirm dialog the choice opened, not the context menu.
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Setting the sound needs permission to change system settings.",
                    shadowOf(confirm).getMessage().toString());
            assertEquals("OK", confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            assertEquals("Cancel", confirm.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            host.settle();
            // Cancel must not send the user on to any screen, such as the system's settings
            // screen.
            assertNull(shadowOf(screen).getNextStartedActivity());

            // A write-settings result arriving later finds no request to continue.
            allowWriteSettings(screen, true);
            // The result arrives with RESULT_OK after the switch is allowed; since Cancel dropped
            // the request, no service may start to set the sound.
            shadowOf(screen).callOnActivityResult(50, Activity.RESULT_OK, null);
            assertNull(shadowOf(host.app).peekNextStartedService());
        }
    }
}
