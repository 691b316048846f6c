/*
 * Saves an AudioCacheMap to a private app file on the IntentService worker thread, then tells the
 * app's own receivers whether it worked. The intent carries both the file name and the map. A
 * missing or empty name, or a missing map, skips the write and goes straight to the ERROR
 * broadcast.
 */
package net.mivorio.dev594165.app805135;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The <code>AudioCacheSaver</code> writes the {@link AudioCacheMap} it is
 * given (extra AUDIO_CACHE) to the named file (extra FILENAME) in the app's
 * files, and broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /*--------------------------------------
     * Protected Methods (from 'IntentService')
     *--------------------------------------*/
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and no broadcast is sent.
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("net.mivorio.dev594165.app805135.extra.FILENAME");
        final AudioCacheMap map = (AudioCacheMap) intent.getParcelableExtra("net.mivorio.dev594165.app805135.extra.AUDIO_CACHE");
        boolean saved = false;
        if (filename != null && filename.length() > 0 && map != null) {
            DataOutputStream out = null;
            try {
                // MODE_PRIVATE replaces any earlier file of that name. Because the stream is
                // buffered, map.write() must be followed by close() for the data to reach disk.
                out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                map.write(out);
                out.close();
                // Cleared after a clean close so the finally block does not close it a second
                // time. It stays set only when writing failed.
                out = null;
                saved = true;
            }
            catch (IOException e) {
                // reported as ERROR below
            }
            finally {
                if (out != null) {
                    try { out.close(); } catch (IOException e) { /* already failed */ }
                }
            }
        }
        Intent result = new Intent(saved ? "net.mivorio.dev594165.app805135.AudioCacheSaver.broadcast.SAVED"
                : "net.mivorio.dev594165.app805135.AudioCacheSaver.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.setPackage(getPackageName());
        // The name is sent back even with ERROR, where it may be null, so receivers can match the
        // result to their request.
        result.putExtra("net.mivorio.dev594165.app805135.extra.FILENAME", filename);
        sendBroadcast(result);
    }
}
