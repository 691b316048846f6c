/*
 * Works one intent at a time on IntentService's worker thread: it checks the sound type and track,
 * opens the audio stream, makes or reuses the media store entry, copies the bytes, sets the
 * default sound and reports by a package-local broadcast. The finally block closes both streams
 * and the connection and, while copied is false, removes the entry and file made on this run.
 * ERROR is broadcast with the message of any IOException or RuntimeException, and RINGTONE_SET
 * only when the whole try block finishes.
 */
package net.mivorio.dev594165.app805135;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies its audio (an asset of
 * the playlist's folder, or a remote file) into the public Ringtones, Notifications or Alarms
 * folder, adds the copy to the MediaStore, makes it the default sound of that type and broadcasts
 * RINGTONE_SET, or ERROR with a message. From Android 10 the MediaStore entry is made first (by
 * relative path) and the audio is written through it, since a file path may no longer be inserted;
 * before that the file is written and inserted by its path.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "net.mivorio.dev594165.app805135.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ACTION_ERROR = PREFIX + "ERROR";
    private static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev594165.app805135.extra.ERROR_MESSAGE";

    /**
     * Used for both the connect and the read timeout of a remote track, so a stalled server ends
     * the intent after at most that long per step.
     */
    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        AudioItem item = (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing extra gives -1, which the switch sends to its default branch as "Unknown sound
        // type -1".
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);

        String directory;
        // The type picks the public folder the copy goes to; the same int is passed to
        // RingtoneManager later.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                sendError("Unknown sound type " + type);
                return;
        }
        // Checked only after the type, so an intent wrong in both reports the type error.
        if (item == null || item.url == null || item.url.length() == 0) {
            sendError("No track to set");
            return;
        }

        String name = Uri.parse(item.url).getLastPathSegment();
        if (name == null || name.length() == 0)
            name = "sound";
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        Uri uri = null;
        File file = null;
        // Set just after the output stream closes; the finally block deletes what this run made
        // while it is still false.
        boolean copied = false;
        try {
            String mimeType = null;
            if (item.isAsset()) {
                in = getAssets().open(folder + "/" + item.url);
            } else {
                connection = (HttpURLConnection) new URL(item.url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                // Any code other than 200 fails the copy, so nothing is written for an error page.
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + code + " for " + item.url);
                // Kept only as a fallback for getMimeType when the file name's extension is
                // unknown.
                mimeType = connection.getContentType();
                in = connection.getInputStream();
            }

            ContentValues values = new ContentValues();
            // A missing or empty title falls back to the file name.
            values.put(MediaStore.MediaColumns.TITLE,
                    (item.title != null && item.title.length() > 0) ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(name, mimeType));
            // Exactly one of the three flags is true, the one matching the chosen type.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            ContentResolver resolver = getContentResolver();
            Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store places the file in the folder; one set before is written over.
                String path = directory + "/";
                // Looks for an entry with the same relative path, such as "Ringtones/", and
                // display name, so a sound set again reuses its row.
                try (Cursor cursor = resolver.query(media, new String[] { MediaStore.MediaColumns._ID },
                        MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                        new String[] { path, name }, null)) {
                    if (cursor != null && cursor.moveToFirst())
                        uri = ContentUris.withAppendedId(media, cursor.getLong(0));
                }
                // An existing row only gets the new title, type and flags; its path and name
                // already match.
                if (uri != null) {
                    resolver.update(uri, values, null, null);
                } else {
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, path);
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    uri = resolver.insert(media, values);
                }
                // Mode "wt" truncates, so a shorter new file leaves no bytes of the old one
                // behind.
                out = (uri != null) ? resolver.openOutputStream(uri, "wt") : null;
            } else {
                // The pre-Android 10 path writes the real file itself, so the folder must exist
                // before the stream opens.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new IOException("Cannot create " + dir);
                file = new File(dir, name);
                // Opening the stream creates or truncates the file before its old media store row
                // is deleted.
                out = new FileOutputStream(file);
                // A file set before is replaced, not listed twice.
                resolver.delete(media, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(media, values);
            }
            // On Android 10 and later insert or openOutputStream may give null; before that only
            // insert can.
            if (uri == null || out == null)
                throw new IOException("Cannot add " + name + " to the media store");

            // Copies in 8 KB chunks until the source returns -1 at its end.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            // Closed here, not just in finally, so a failing close counts as a failed copy;
            // nulling it stops the finally block closing it again.
            out.close();
            out = null;
            copied = true;

            // Runs after copied is set, so if this call throws, ERROR is sent but the copied file
            // and its entry are kept.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            sendError(e.getMessage());
            return;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            if (connection != null)
                connection.disconnect();
            // A failed copy leaves neither a file nor a media store entry.
            if (!copied) {
                if (uri != null)
                    getContentResolver().delete(uri, null, null);
                if (file != null)
                    file.delete();
            }
        }

        // Limited to this package, with the default category so receivers filtering on it match.
        Intent done = new Intent(ACTION_RINGTONE_SET);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.setPackage(getPackageName());
        sendBroadcast(done);
    }

    /** The MIME type by the file name's extension, else the server's audio type, else "audio/*". */
    private static String getMimeType(String name, String served) {
        // Takes the text after the last dot, lower-cased: "Tone.MP3" gives "mp3", which maps to
        // "audio/mpeg"; a name with no dot is used whole as the extension.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String byName = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (byName != null)
            return byName;
        // A served type such as "text/html" is not used; only audio/ types pass.
        return (served != null && served.startsWith("audio/")) ? served : "audio/*";
    }

    /**
     * Used in finally, where a close failure must not replace the outcome already chosen.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null)
                closeable.close();
        } catch (IOException e) {
            // nothing left to do with it
        }
    }

    /**
     * Sent to this package only; the message may be null when the exception had none.
     */
    private void sendError(String message) {
        Intent error = new Intent(ACTION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.setPackage(getPackageName());
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(error);
    }
}
