/*
 * Runs the network read on InfoTask's background thread and hands the result to onPostExecute,
 * which tells whichever listener the constructor was given. doInBackground returns either the
 * parsed FileSelection or an Integer failure code, and onPostExecute tells them apart by type;
 * streamUrl is stored in the background step for the dialog callback.
 */
package net.mivorio.dev594165.app805135;

import android.content.DialogInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the SHOUTcast status page (/7.html) from the host and port of the live stream url it
 * is executed with, and reports the parsed {@link FileSelection} on the main thread.
 */
public class StreamInfoTask extends InfoTask<String> {

    /**
     * Told the outcome of the lookup: a failure first through onDialogResult with the stream url
     * and {@link DialogInterface#BUTTON_POSITIVE} (the page is not a status line) or
     * {@link DialogInterface#BUTTON_NEUTRAL} (the server could not be reached), then always
     * onFileSelected with the status, or null on failure.
     */
    public interface DialogListener {
        void onDialogResult(String url, int result);

        void onFileSelected(FileSelection selection);
    }

    private static final int TIMEOUT_MS = 5000;
    /** A status page is a few hundred bytes; more is not read. */
    private static final int MAX_PAGE_BYTES = 4096;

    /**
     * Null when built with an InfoListener; the inherited listener is null when built with a
     * DialogListener, so only one of them is told.
     */
    private final DialogListener dialogListener;
    /**
     * Written in doInBackground and read in onPostExecute, so it is set before any callback.
     */
    private String streamUrl;

    /** listener.completed gets the status, or null when there is none. */
    public StreamInfoTask(InfoListener listener) {
        super(listener);
        this.dialogListener = null;
    }

    public StreamInfoTask(DialogListener listener) {
        // The cast picks the InfoListener constructor of InfoTask, passing no listener.
        super((InfoListener) null);
        this.dialogListener = listener;
    }

    /** Gives a FileSelection, or the Integer failure code for onDialogResult. */
    @Override
    protected Object doInBackground(String... urls) {
        // Only the first url is used; executing with none throws ArrayIndexOutOfBoundsException.
        streamUrl = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrl);
            // Keeps the stream's host and port but always asks for /7.html over http; a url with
            // no port gives -1, which URL takes as the default port 80.
            URL page = new URL("http", stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // A SHOUTcast server sends the audio stream itself, not the page, to a client that
            // is not a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A non-200 reply counts as reaching the server but getting no status page.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return DialogInterface.BUTTON_POSITIVE;

            // Whatever FileSelection.parse rejects with null is reported like a bad reply.
            FileSelection status = FileSelection.parse(readPage(connection.getInputStream()));
            if (status == null)
                return DialogInterface.BUTTON_POSITIVE;
            return status;
        } catch (IOException e) {
            // Covers a malformed url, a refused connection and a timeout alike.
            return DialogInterface.BUTTON_NEUTRAL;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // A failure result is an Integer, so status is null exactly when doInBackground failed.
        FileSelection status = (result instanceof FileSelection) ? (FileSelection) result : null;
        if (listener != null)
            listener.completed(status);
        if (dialogListener != null) {
            // The failure code goes out before onFileSelected, as the listener interface
            // describes; the unboxing cannot meet a null because failure always returns an
            // Integer.
            if (status == null)
                dialogListener.onDialogResult(streamUrl, (Integer) result);
            dialogListener.onFileSelected(status);
        }
    }

    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // The size is checked before each read, so the page can exceed the cap by less than
            // one buffer: reads of 1024 bytes stop at exactly 4096.
            while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1)
                page.write(buffer, 0, count);
            // Decoded as UTF-8 whatever charset the server named.
            return new String(page.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
