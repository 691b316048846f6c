/*
 * Runs playlist work on the IntentService worker thread: it loads a stored playlist file and
 * judges it fresh or stale by age, builds a longer playlist from four string-array resources, and
 * saves a playlist to a file. Each step records a PlaylistStatus both in a volatile field and in
 * private shared preferences, so other components can poll it through the static getters, and each
 * outcome is reported by broadcast. The last loaded or expanded playlist sits in a static field
 * that EXPAND and SAVE read, so a LOAD or a setCurrentPlaylist call must come first. CANCEL is
 * acted on in onStartCommand on the main thread, which sets flags the worker checks after each
 * long step.
 */
package net.mivorio.dev594165.app805135;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio323543_PlaylistManager extends IntentService {
    /**
     * An IntentService that handles asynchronous requests through @{link startService}.
     */

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by cancel() on the main thread and read by the worker thread, hence volatile; nothing
     * resets it, so once set every later LOAD or EXPAND in this service instance ends as
     * cancelled.
     */
    private volatile boolean cancelRequested;

    /**
     * File object of the latest load or save, replaced by each loadPlaylist and savePlaylist call;
     * other threads mark it CANCELLED through its state field.
     */
    private volatile Playlist.PlaylistFile store;
    /**
     * Expander of the latest EXPAND request, kept in a field so cancel() and stopWorking() can
     * stop it from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it is shared with callers of getCurrentPlaylist and setCurrentPlaylist and
     * outlives any one instance of this service in the process.
     */
    private static Playlist currentPlaylist; // Used as temporary global cache

    public Audio323543_PlaylistManager() {
        // The name given to IntentService is used for its worker thread.
        super("Audio323543_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Stops any load or expansion still running before the base class tears down the worker.
        stopWorking();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here, on the main thread, as soon as it is delivered; waiting for
        // onHandleIntent would queue it behind the very work it should stop.
        if (intent != null) {
            String action = intent.getAction();
            if ("net.mivorio.dev594165.app805135.Audio323543.PlaylistManager.action.CANCEL".equals(action)) {
                cancel();
            }
        }

        // CANCEL is still passed on, so it is also queued and later reaches the empty CANCEL
        // branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private void stopWorking() {
        if (status != PlaylistStatus.SAVING) { // Don't cancel saving - make sure we finish that first.
            // Cancellation reaches the store only through its state field; the worker sees it when
            // it checks isCancelled after load returns.
            if (store != null) {
                if (store.isLoading() || store.isSaving()) {
                    store.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isStarted() || expander.isExpanding()) {
                expander.cancel(); // Cancel fastest
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev594165.app805135.Audio323543.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.FILENAME");
                // The default maximum age is one day.
                final long maxAgeMillis = intent.getLongExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A missing or empty FILENAME fails at once with ERROR_LOADING, before any file
                // object is made.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after loading returns, because a load cancelled midway returns null from
                // loadPlaylist without setting any status; this check is what records
                // CANCELLED_LOADING for it.
                if (cancelRequested || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null playlist here means STALE, NOT_FOUND or ERROR_LOADING, and the STATUS
                // extra tells receivers which.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("net.mivorio.dev594165.app805135.Audio323543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                    return;
                }
                // Only a successful load replaces the shared playlist; every failure leaves the
                // previous one in place.
                currentPlaylist = playlist;
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("net.mivorio.dev594165.app805135.Audio323543.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
            } else if ("net.mivorio.dev594165.app805135.Audio323543.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist left by an earlier LOAD, EXPAND or
                // setCurrentPlaylist; without one it fails with ERROR_EXPANDING and no filename or
                // id in the broadcast.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = sourcePlaylist.id;
                // Each id names a string-array resource; the four arrays go to expand in the order
                // files, titles, descriptions, track types.
                final int filesResId = intent.getIntExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off; an absent one keeps the flag, and
                // savePlaylist then rejects the null name with ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist playlist = null;
                // A cancel that arrived before expansion began skips reading the resources
                // entirely.
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else {
                    Resources res = null;
                    if (sourcePlaylist != null) {
                        res = this.getResources();
                        if (res != null) {
                            // A new expander per request, so a cancel reaches only the current
                            // run; it takes the source id and name, and artist, genre, album and
                            // art are copied onto it before expanding.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                final String[] rawFiles = res.getStringArray(filesResId);
                                final String[] rawTitles = res.getStringArray(titlesResId);
                                final String[] rawDescriptions = res.getStringArray(descriptionsResId);
                                final String[] rawTrackTypes = res.getStringArray(trackTypesResId);
                                expander.artist = sourcePlaylist.artist;
                                expander.genre = sourcePlaylist.genre;
                                expander.album = sourcePlaylist.album;
                                expander.albumArt = sourcePlaylist.albumArt;
                                playlist = expander.expand(rawFiles, rawTitles, rawDescriptions, rawTrackTypes).getPlaylist();
                            }
                        }
                    }
                }
                // Checked again after expand returns, since a cancel may land while it runs; the
                // result is then dropped and currentPlaylist keeps the source playlist.
                if (cancelRequested || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The expanded playlist replaces the source in the shared cache, so a later
                    // SAVE writes the expanded form.
                    currentPlaylist = playlist;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("net.mivorio.dev594165.app805135.Audio323543.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    sendBroadcast(broadcastIntent);
                    // Saving runs after the EXPANDED broadcast on the same worker thread, so
                    // status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                }
            } else if ("net.mivorio.dev594165.app805135.Audio323543.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever playlist is cached when this intent is handled, not when it
                // was sent.
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("net.mivorio.dev594165.app805135.Audio323543.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand, which is called before onHandleIntent
            }
        }
    }

    /**
     * Saves on the worker thread; a null playlist or a null or empty filename fails with
     * ERROR_SAVING, and the error broadcast carries the filename only if it is non-null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so stopWorking can see a save in progress; stopWorking leaves the
            // store alone while status is SAVING.
            store = new Playlist.PlaylistFile(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("net.mivorio.dev594165.app805135.Audio323543.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Returns a playlist only when the file loads, is neither cancelled nor failed, and passes the
     * age check; the other paths return null with status NOT_FOUND, STALE or ERROR_LOADING, or
     * with status unchanged when the store was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        store = new Playlist.PlaylistFile();
        if (store == null) {
            return null;
        }
        try {
            // The clock is read before loading, so the time spent reading the file does not add to
            // its age.
            long startMillis = System.currentTimeMillis();
            store.load(this, filename);
            if (store.isCancelled() || store.hasFailed()) {
                if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // A stored playlist older than maxAgeMillis (or dated in the future) is stale
            long age = startMillis - store.savedTime;
            // A maxAgeMillis of zero or less turns off the age check. Example: with the 24 h
            // default and a file stored 25 h ago, age is 90000000, which is greater than
            // 86400000, so the file is STALE.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
            }
            else {
                playlist = store.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex)  {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Writes both the field that broadcasts read and the shared preferences; commit writes
     * synchronously, so the value is stored by the time setStatus returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences("net.mivorio.dev594165.app805135.Audio323543.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status stored by setStatus and returns UNKNOWN when none has been stored; valueOf
     * throws IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("net.mivorio.dev594165.app805135.Audio323543.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A save started through SAVE_AFTER_EXPANDING moves the status from EXPANDED to SAVING, so
     * this check reports it as saving.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reports a failure or cancellation in one ERROR broadcast carrying the current status name,
     * so receivers tell the cause from STATUS; FILENAME and PLAYLIST_ID are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev594165.app805135.Audio323543.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Cancel any long operation going on in the PlaylistManager and stop the service.
     * Calling this method does not immediately cancel the pending longer operations, since it just sets their flags.
     */
    private void cancel() {
        // Unlike stopWorking, this marks the store cancelled whatever the status, and cancels the
        // expander whatever its state.
        cancelRequested = true;
        if (store != null)
            store.state = Playlist.PlaylistFile.FileState.CANCELLED;
        if (expander != null)
            expander.cancel();
        // stopSelf asks the system to stop the service, and onDestroy then runs stopWorking as
        // well.
        stopSelf();
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets a caller supply the playlist that EXPAND and SAVE will use without a prior LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
