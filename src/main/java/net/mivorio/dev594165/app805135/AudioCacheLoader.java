/*
 * Runs on the IntentService worker thread, one intent at a time, so the file read never blocks the
 * main thread. Its only output is the result broadcast, which is sent to this app's own package
 * alone.
 */
package net.mivorio.dev594165.app805135;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The <code>AudioCacheLoader</code> reads the {@link AudioCacheMap} from the
 * named file (extra FILENAME) in the app's files, written by
 * {@link AudioCacheSaver}, and broadcasts LOADED with the file name and the
 * map (extra AUDIO_CACHE), or ERROR when no file name is given. A file that
 * does not exist yet or holds no readable map loads as a new empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /*--------------------------------------
     * Protected Methods (from 'IntentService')
     *--------------------------------------*/
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent produces no broadcast at all.
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("net.mivorio.dev594165.app805135.extra.FILENAME");
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0) {
            DataInputStream in = null;
            try {
                in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
                // read throws IOException for a truncated stream or an unknown state name, so both
                // end in the catch below.
                map = AudioCacheMap.read(in);
            }
            catch (IOException e) {
                // nothing saved under this name yet, or no map in it (a save cut short): start a
                // new map, which the next save writes over
                map = new AudioCacheMap();
            }
            finally {
                if (in != null) {
                    // A failure while closing is ignored, because the map has already been built
                    // or replaced.
                    try { in.close(); } catch (IOException e) { /* read is done */ }
                }
            }
        }
        // map is null only when the file name is null or empty; an empty name, for example, sends
        // ERROR with an empty FILENAME extra.
        Intent result = new Intent(map != null ? "net.mivorio.dev594165.app805135.AudioCacheLoader.broadcast.LOADED"
                : "net.mivorio.dev594165.app805135.AudioCacheLoader.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage limits delivery to receivers in this app.
        result.setPackage(getPackageName());
        result.putExtra("net.mivorio.dev594165.app805135.extra.FILENAME", filename);
        if (map != null) {
            result.putExtra("net.mivorio.dev594165.app805135.extra.AUDIO_CACHE", map);
        }
        sendBroadcast(result);
    }
}
