package net.mivorio.dev594165.app805135;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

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
 * RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "net.mivorio.dev594165.app805135.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ACTION_ERROR = PREFIX + "ERROR";
    private static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev594165.app805135.extra.ERROR_MESSAGE";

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
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);

        String directory;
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
        if (item == null || item.url == null || item.url.length() == 0) {
            sendError("No track to set");
            return;
        }

        File dir = Environment.getExternalStoragePublicDirectory(directory);
        String name = Uri.parse(item.url).getLastPathSegment();
        File file = new File(dir, (name != null && name.length() > 0) ? name : "sound");
        try {
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("Cannot create " + dir);
            String mimeType = copyAudio(item, folder, file);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE,
                    (item.title != null && item.title.length() > 0) ? item.title : file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

            // A file set before is replaced, not listed twice.
            getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null)
                throw new IOException("Cannot add " + file + " to the media store");

            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | SecurityException e) {
            sendError(e.getMessage());
            return;
        }

        Intent done = new Intent(ACTION_RINGTONE_SET);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.setPackage(getPackageName());
        sendBroadcast(done);
    }

    /** Copies the item's audio to the file; returns its MIME type. A failed copy leaves no file. */
    private String copyAudio(AudioItem item, String folder, File file) throws IOException {
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        String mimeType = null;
        boolean copied = false;
        try {
            if (item.isAsset()) {
                in = getAssets().open(folder + "/" + item.url);
            } else {
                connection = (HttpURLConnection) new URL(item.url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + code + " for " + item.url);
                mimeType = connection.getContentType();
                in = connection.getInputStream();
            }
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            copied = true;
        } finally {
            if (in != null)
                in.close();
            if (out != null)
                out.close();
            if (connection != null)
                connection.disconnect();
            if (!copied)
                file.delete();
        }

        String name = file.getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String byName = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (byName != null)
            return byName;
        return (mimeType != null && mimeType.startsWith("audio/")) ? mimeType : "audio/*";
    }

    private void sendError(String message) {
        Intent error = new Intent(ACTION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.setPackage(getPackageName());
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(error);
    }
}
