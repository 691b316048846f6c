/*
 * Downloads one URL at a time on the IntentService worker thread. The body is streamed to a
 * ".part" file beside the target and renamed over it only when complete, so the target never holds
 * a partial copy. A request that reaches the network broadcasts DOWNLOADING and then one of
 * CANCELLED, ERROR or DOWNLOADED. Bad extras or an already existing target give a single ERROR or
 * DOWNLOADED instead. A CANCEL intent is seen in onStartCommand() on the main thread, which raises
 * the volatile cancelled flag polled by the copy loop; downloadingUri says which request is
 * running.
 */
package net.mivorio.dev594165.app805135;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The <code>FileDownloader</code> downloads the file at FROM_URI to TO_PATH
 * over HTTP, one request at a time. It writes to a temporary file next to
 * TO_PATH and renames it once complete, and broadcasts DOWNLOADING,
 * DOWNLOADED, CANCELLED or ERROR. The CANCEL action with FROM_URI stops the
 * running download of that URI.
 */
public class FileDownloader extends IntentService {

    /** suffix of the file a download is written to before it is complete */
    static final String TEMP_SUFFIX = ".part";

    private static final String ACTION_CANCEL = "net.mivorio.dev594165.app805135.FileDownloader.action.CANCEL";
    /**
     * Broadcast actions are this prefix followed by the outcome name, such as "DOWNLOADED".
     */
    private static final String BROADCAST = "net.mivorio.dev594165.app805135.FileDownloader.broadcast.";
    /**
     * Every extra key is this prefix plus a name, such as EXTRA + "FROM_URI".
     */
    private static final String EXTRA = "net.mivorio.dev594165.app805135.extra.";

    /*--------------------------------------
     * Private Members
     *--------------------------------------*/
    // onStartCommand() runs on the main thread, the download on the worker thread.
    private volatile String downloadingUri;
    /**
     * Raised from the main thread and polled by the copy loop. It is reset at the start of each
     * download.
     */
    private volatile boolean cancelled;
    // set on the worker thread when the copy loop stopped for a cancel
    private boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    /*--------------------------------------
     * Public Methods (from 'IntentService')
     *--------------------------------------*/
    /**
     * A CANCEL for the URI being downloaded sets the flag the copy loop
     * checks. The CANCEL intent is still queued and does nothing in
     * onHandleIntent().
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            // Only the download running right now can be cancelled. A CANCEL for a URI still
            // waiting in the queue changes nothing.
            if (fromUri != null && fromUri.equals(downloadingUri)) {
                cancelled = true;
            }
        }
        // The CANCEL intent is queued like any other, which is why onHandleIntent() has to skip
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /*--------------------------------------
     * Protected Methods (from 'IntentService')
     *--------------------------------------*/
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        final String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        final boolean autoPlay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
        // A missing or empty FROM_URI or TO_PATH gives only ERROR, with no DOWNLOADING before it.
        // FROM_URI may be null in that broadcast.
        if (fromUri == null || fromUri.length() <= 0 || toPath == null || toPath.length() <= 0) {
            broadcastError(fromUri, "Nothing to download");
            return;
        }
        final File target = new File(toPath);
        // An existing target counts as done: DOWNLOADED goes out at once with no network access,
        // unless OVERWRITE is true.
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            // the file is already there and must not be replaced
            broadcastDownloaded(fromUri, toPath, autoPlay);
            return;
        }
        // Reset here so a cancel aimed at an earlier download cannot stop this one.
        cancelled = false;
        stopped = false;
        downloadingUri = fromUri;
        try {
            Intent started = newBroadcast("DOWNLOADING", fromUri);
            started.putExtra(EXTRA + "TO_PATH", toPath);
            sendBroadcast(started);
            String error = download(fromUri, target, intent.getStringExtra(EXTRA + "ACCEPT_HEADER"),
                    intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"));
            // stopped is checked first because download() returns null both on success and on
            // cancel.
            if (stopped) {
                sendBroadcast(newBroadcast("CANCELLED", fromUri));
            }
            else if (error != null) {
                broadcastError(fromUri, error);
            }
            else {
                broadcastDownloaded(fromUri, toPath, autoPlay);
            }
        }
        finally {
            // Cleared in finally so a late CANCEL for this URI is ignored, even when an unchecked
            // exception escapes.
            downloadingUri = null;
        }
    }

    /*--------------------------------------
     * Private Methods
     *--------------------------------------*/
    /**
     * Copies the response to the temporary file and renames it to "target".
     * Nothing is kept when the download fails or is cancelled.
     *
     * @return null on success or cancel ("stopped" is then set), otherwise the error message.
     */
    private String download(String fromUri, File target, String accept, ArrayList<String> unacceptable) {
        // For TO_PATH "/data/x/a.mp3" the bytes go to "/data/x/a.mp3.part" first.
        final File temp = new File(target.getPath() + TEMP_SUFFIX);
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // The timeouts are in ms: 15 s to connect and 30 s between reads. Hitting either
            // throws an IOException, which is reported as ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status other than 200, such as 404 or 206, is an error, and nothing is written.
            if (code != HttpURLConnection.HTTP_OK) {
                return "Unable to download " + fromUri + ": HTTP " + code;
            }
            String type = connection.getContentType();
            // Matching is a case-insensitive prefix test, so "Text/HTML; charset=utf-8" is
            // rejected by the entry "text/html".
            if (type != null && unacceptable != null) {
                type = type.trim().toLowerCase(Locale.US);
                for (String mime : unacceptable) {
                    if (mime != null && mime.length() > 0 && type.startsWith(mime.toLowerCase(Locale.US))) {
                        return "Unable to download " + fromUri + ": unacceptable content type " + type;
                    }
                }
            }
            File dir = target.getParentFile();
            if (dir != null) {
                // The mkdirs() result is not checked. A missing folder shows up as an IOException
                // when the temp file is opened.
                dir.mkdirs();
            }
            in = connection.getInputStream();
            out = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            int count;
            // The flag is tested before every read, so a cancel takes effect within one 8 KB
            // buffer or one blocked read.
            while (!cancelled && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Closed before the rename so every byte is written, then nulled so finally does not
            // close it again.
            out.close();
            out = null;
            // A cancel that arrives after the last read still counts. The finished temp file is
            // then removed by finally.
            if (cancelled) {
                stopped = true;
                return null;
            }
            // The old target is removed first so renameTo() can take its name.
            if (target.exists()) {
                target.delete();
            }
            if (!temp.renameTo(target)) {
                return "Unable to save " + target.getPath();
            }
            return null;
        }
        catch (IOException e) {
            return "Unable to download " + fromUri + ": " + e.getMessage();
        }
        catch (ClassCastException e) {
            // openConnection() returns a non-HTTP connection for schemes such as file:, so the
            // cast fails.
            return "Unable to download " + fromUri + ": not an HTTP URL";
        }
        finally {
            if (out != null) {
                try { out.close(); } catch (IOException e) { /* failed already */ }
            }
            if (in != null) {
                try { in.close(); } catch (IOException e) { /* done */ }
            }
            if (connection != null) {
                connection.disconnect();
            }
            // This runs on every exit. After a successful rename the temp file no longer exists,
            // so only partial or rejected copies are removed here.
            if (temp.exists()) {
                temp.delete();
            }
        }
    }

    /**
     * Every broadcast is limited to this package and carries FROM_URI.
     */
    private Intent newBroadcast(String name, String fromUri) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA + "FROM_URI", fromUri);
        return intent;
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
        Intent intent = newBroadcast("DOWNLOADED", fromUri);
        intent.putExtra(EXTRA + "TO_PATH", toPath);
        intent.putExtra(EXTRA + "AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message) {
        Intent intent = newBroadcast("ERROR", fromUri);
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
}
