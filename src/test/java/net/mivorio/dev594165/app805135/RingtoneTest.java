package net.mivorio.dev594165.app805135;

import static net.mivorio.dev594165.app805135.ScreenFrameTest.allowWriteSettings;
import static net.mivorio.dev594165.app805135.ScreenFrameTest.choose;
import static net.mivorio.dev594165.app805135.ScreenFrameTest.longPress;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Audio323540 and Audio323541: ringtone, notification and alarm sound through SetRingtoneService, and sharing. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private static final String SERVICE = "net.mivorio.dev594165.app805135.SetRingtoneService.";
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio323540.class, Audio323541.class);

    private final Host host = new Host();
    private HttpServer server;

    @Before
    public void grantStorage() {
        shadowOf(host.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopServer() {
        if (server != null)
            server.stop(0);
    }

    /** Asserts that the default of the setting is a media store entry of the audio, copied into the public folder. */
    private void assertSoundSet(String directory, byte[] audio, String setting) throws Exception {
        assertEquals(SERVICE + "RINGTONE_SET", lastBroadcast().getAction());
        assertTrue(shadowOf(host.app).getReceiversForIntent(lastBroadcast()).stream().anyMatch(receiver ->
                receiver instanceof Audio323540.SetRingtoneReceiver || receiver instanceof Audio323541.SetRingtoneReceiver));
        String uri = Settings.System.getString(host.app.getContentResolver(), setting);
        assertTrue(uri, uri.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        try (Cursor entry = host.app.getContentResolver().query(Uri.parse(uri), new String[] {
                MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM }, null, null, null)) {
            assertTrue(entry.moveToFirst());
            File copy = new File(entry.getString(0));
            assertEquals(publicFolder(directory), copy.getParentFile());
            assertArrayEquals(audio, Files.readAllBytes(copy.toPath()));
            assertEquals(setting.equals(Settings.System.RINGTONE), entry.getInt(1) == 1);
            assertEquals(setting.equals(Settings.System.NOTIFICATION_SOUND), entry.getInt(2) == 1);
            assertEquals(setting.equals(Settings.System.ALARM_ALERT), entry.getInt(3) == 1);
        }
    }

    /** The shared storage's public folder as the media store places files (Robolectric names another for getExternalStoragePublicDirectory). */
    private static File publicFolder(String directory) {
        return new File(Environment.getExternalStorageDirectory(), directory);
    }

    private void assertNothingSet(String directory, String setting) {
        assertNull(Settings.System.getString(host.app.getContentResolver(), setting));
        String[] files = publicFolder(directory).list();
        assertTrue(files == null || files.length == 0);
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private byte[] asset(String path) throws Exception {
        try (InputStream in = host.app.getAssets().open(path)) {
            return in.readAllBytes();
        }
    }

    private AudioItem item(Activity screen, int row) {
        return ((TrackListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    }

    private String sharedText(Activity screen) {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void assetTrackBecomesTheDefaultOfEachType() throws Exception {
        String[][] sounds = { { "Set as ringtone", Environment.DIRECTORY_RINGTONES, Settings.System.RINGTONE },
                { "Set as notification sound", Environment.DIRECTORY_NOTIFICATIONS, Settings.System.NOTIFICATION_SOUND },
                { "Set as alarm sound", Environment.DIRECTORY_ALARMS, Settings.System.ALARM_ALERT } };
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = host.launch(type).get();
            for (String[] sound : sounds) {
                choose(longPress(screen, 0), sound[0]);
                host.settle();
                assertSoundSet(sound[1], asset(type.getSimpleName() + "/low_tone.wav"), sound[2]);
            }
        }
        // Both screens set a low_tone.wav as the ringtone: the second replaced the first, not listed twice.
        try (Cursor ringtones = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.MediaColumns.RELATIVE_PATH + "=?", new String[] { "Ringtones/" }, null)) {
            assertEquals(1, ringtones.getCount());
        }
    }

    @Test
    public void writeSettingsScreenResultContinuesTheRequest() throws Exception {
        continueAfterWriteSettings(Audio323540.class, "Set as alarm sound", Environment.DIRECTORY_ALARMS,
                Settings.System.ALARM_ALERT);
        continueAfterWriteSettings(Audio323541.class, "Set as ringtone", Environment.DIRECTORY_RINGTONES,
                Settings.System.RINGTONE);
    }

    private void continueAfterWriteSettings(Class<? extends Activity> type, String choice, String directory,
            String setting) throws Exception {
        Activity screen = host.launch(type).get();
        allowWriteSettings(screen, false);
        choose(longPress(screen, 0), choice);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();

        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + screen.getPackageName(), settings.intent.getDataString());
        assertEquals(50, settings.requestCode);
        assertNothingSet(directory, setting);

        allowWriteSettings(screen, true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.settle();
        assertSoundSet(directory, asset(type.getSimpleName() + "/low_tone.wav"), setting);
    }

    @Test
    public void screensRefuseWithTheirToastsAndSetNothing() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = host.launch(type).get();
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            choose(longPress(screen, 0), "Set as notification sound");
            assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(host.app).peekNextStartedService());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

            // Without telephony the menu has no ringtone item; handed one anyway, the screen refuses.
            shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            RoboMenuItem ringtone = new RoboMenuItem(0);
            ringtone.setGroupId(1);
            assertTrue(screen.onContextItemSelected(ringtone));
            assertEquals("Unable to set a ringtone on a device without a phone", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(host.app).peekNextStartedService());
        }
        Activity screen = host.launch(Audio323541.class).get();
        choose(longPress(screen, 2), "Set as alarm sound");
        assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
        host.settle();
        assertNothingSet(Environment.DIRECTORY_ALARMS, Settings.System.ALARM_ALERT);
    }

    @Test
    public void shareSendsTheScreensText() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = host.launch(type).get();
            AudioItem tagged = item(screen, 1);
            tagged.artist = "Tone Band";
            tagged.album = "Sines";
            tagged.year = "1999";
            choose(longPress(screen, 1), "Share");
            assertEquals("Listening to " + tagged.title + " (Tone Band, Sines, 1999)", sharedText(screen));

            // A linked track (a remote file) adds its url.
            AudioItem linked = item(screen, 0);
            linked.streamInfo = AudioItem.StreamType.URL;
            linked.url = "http://127.0.0.1/song.wav";
            choose(longPress(screen, 0), "Share");
            assertEquals("Listening to Low tone http://127.0.0.1/song.wav", sharedText(screen));

            // The options menu shares the title now playing.
            ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
            host.settle();
            assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
            assertEquals("Listening to " + tagged.title, sharedText(screen));
        }
    }

    @Test
    public void remoteFileIsDownloadedOrReportedAsAnError() throws Exception {
        byte[] audio = asset("Audio323540/high_tone.wav");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            exchange.sendResponseHeaders(200, audio.length);
            exchange.getResponseBody().write(audio);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        Activity screen = host.launch(Audio323540.class).get();
        AudioItem linked = item(screen, 0);
        linked.streamInfo = AudioItem.StreamType.URL;
        linked.url = base + "/song.wav";
        choose(longPress(screen, 0), "Set as notification sound");
        host.settle();
        assertSoundSet(Environment.DIRECTORY_NOTIFICATIONS, audio, Settings.System.NOTIFICATION_SOUND);

        linked.url = base + "/missing.wav";
        choose(longPress(screen, 0), "Set as alarm sound");
        host.settle();
        assertEquals(SERVICE + "ERROR", lastBroadcast().getAction());
        assertNothingSet(Environment.DIRECTORY_ALARMS, Settings.System.ALARM_ALERT);
    }
}
