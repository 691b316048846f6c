package net.mivorio.dev594165.app805135;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import net.mivorio.dev594165.app805135.Playlist.PlaylistExpander;
import net.mivorio.dev594165.app805135.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service is responsible for loading, expanding and saving
 * a playlist.
 */
public class Audio323540_PlaylistManager extends IntentService {
    /**
     * Status is kept in a private preferences file rather than only in a field, so other
     * components can read it through getStatus() without holding this service.
     */
    private static final String PREFS_FILE_ID = "net.mivorio.dev594165.app805135.Audio323540.PlaylistManager";
    private static final String STATUS_PREF_ID = "STATUS";

    private static final String ACTION_LOAD = "net.mivorio.dev594165.app805135.Audio323540.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev594165.app805135.Audio323540.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev594165.app805135.Audio323540.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev594165.app805135.Audio323540.PlaylistManager.action.CANCEL";

    private static final String ACTION_BROADCAST_ERROR = "net.mivorio.dev594165.app805135.Audio323540.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev594165.app805135.Audio323540.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev594165.app805135.Audio323540.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev594165.app805135.Audio323540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev594165.app805135.Audio323540.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_STATUS = "net.mivorio.dev594165.app805135.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "net.mivorio.dev594165.app805135.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev594165.app805135.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev594165.app805135.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev594165.app805135.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev594165.app805135.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev594165.app805135.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev594165.app805135.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev594165.app805135.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so the playlist outlives each service instance. It is replaced only by the loaded
     * and expanded broadcasts, and read by ACTION_SAVE and ACTION_EXPAND.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * These fields are volatile because onStartCommand() and onDestroy() run on the main thread
     * while onHandleIntent() runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistFile loader;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;

    /////////////////////////////////////////////////////////////////////
    //
    //  STATIC METHODS
    //
    /////////////////////////////////////////////////////////////////////

    static Playlist getLoadedPlaylist() {
        return(loadedPlaylist);
    }

    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_FILE_ID, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREF_ID))
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_ID, PlaylistStatus.UNKNOWN.name()));
        }
        return(status);
    }

    static void setLoadedPlaylist(Playlist list) {
        loadedPlaylist = list;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return(getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        // EXPANDING counts as loading here and as saving below, because an expand can end in a
        // save.
        return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /////////////////////////////////////////////////////////////////////
    //
    //  ACTIONS
    //
    /////////////////////////////////////////////////////////////////////

    /**
     * An IntentService must always have a constructor that calls the super constructor. The
     * string supplied to the super constructor is used to give a name to the IntentService's
     * background thread.
     */
    public Audio323540_PlaylistManager() {
        super("Audio323540_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Set the loader state to CANCELLED if the file is being
        // loaded or saved, unless the status is SAVING.
        if ((status != PlaylistStatus.SAVING) && ((loader != null) && (loader.isLoading() || loader.isSaving())))
            loader.state = PlaylistFile.FileState.CANCELLED;
        // Cancel expansion if currently expanding
        if ((expander != null) && (expander.isStarted() || expander.isExpanding()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand() runs on the main thread before the intent is queued, so this cancel
            // reaches the operation that is running now. The CANCEL intent is still queued by
            // super.onStartCommand() and does nothing in onHandleIntent().
            if (ACTION_CANCEL.equals(action)) {
                // The cancel request arrives here rather than in
                // onHandleIntent(), so it can stop the work that is
                // currently running. This flag tells the
                // onHandleIntent() method to report the current
                // operation as cancelled.
                cancelled = true;
                // Set the loader state to CANCELLED if there is a
                // loader.
                if (loader != null) {
                    loader.state = PlaylistFile.FileState.CANCELLED;
                }
                // Cancel the expander if there is one.
                if (expander != null)
                    expander.cancel();
                // Stop the IntentService now
                stopSelf();
            }
        }
        return(super.onStartCommand(intent, flags, startId));
    }

    /**
     * The IntentService calls this method from the default worker
     * thread with the intent that started the service. When this
     * method returns, IntentService stops the service, as
     * appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set the status of this intent service operation.
                setStatus(PlaylistStatus.LOADING);
                // Extract additional values from the Intent.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day. A value of zero or less turns off the age check, so any
                // saved file counts as fresh.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // Only attempt to load if there is a filename set.
                if ((filename != null) && !"".equals(filename)) {
                    // Load the saved playlist, if it exists and if
                    // it isn't too old. Note that this method sets
                    // the status flag correctly.
                    Playlist loaded = loadPlaylist(filename, maxAge);
                    // Load was cancelled if...
                    // 1. The Intent Service was stopped.
                    // 2. Either the loader or the expander was
                    //    cancelled.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                        // If there is a non-null playlist, then the load was successful.
                    else if (loaded != null) {
                        // Send a broadcast that the playlist was successfully loaded.
                        sendPlaylistLoadedBroadcast(loaded, filename);
                        // Send a broadcast that the playlist was not loaded.
                    } else
                        sendPlaylistNotLoadedBroadcast(filename);
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without touching any
                    // file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set the status of this intent service operation.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                // Get the currently loaded playlist.
                Playlist playlist = getLoadedPlaylist();
                // Without a loaded playlist there is nothing to expand.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendPlaylistNotExpandedBroadcast(null);
                    return;
                }
                // Extract additional values from the Intent.
                String playlistId = playlist.id;
                // Callers must supply all four array resource IDs. The default 0 is not a valid
                // resource, and getStringArray() throws Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty check. If the save flag is set, savePlaylist()
                // then rejects it and reports ERROR_SAVING after the expanded broadcast.
                boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendPlaylistNotExpandedBroadcast(playlistId);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Expand the loaded playlist.
                        expander = new PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            // Retrieve files, titles, descriptions and
                            // track types from the resource arrays.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Copy the playlist's settings to the expander.
                            expander.artist = playlist.artist;
                            expander.genre = playlist.genre;
                            expander.album = playlist.album;
                            expander.albumArt = playlist.albumArt;
                            // Expand the loaded playlist.
                            expanded = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                        }
                    }
                }
                // Expansion was cancelled if the service or the expander was
                // cancelled.
                if (cancelled || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendPlaylistNotExpandedBroadcast(playlistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expanded != null) {
                        sendPlaylistExpandedBroadcast(expanded);
                        // A save moves the status on from EXPANDED to SAVING, then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendPlaylistNotExpandedBroadcast(playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Initialize the loader state to SAVING.
                setStatus(PlaylistStatus.SAVING);
                // This saves the static playlist. If nothing is loaded, savePlaylist() reports
                // ERROR_SAVING.
                Playlist playlist = getLoadedPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /////////////////////////////////////////////////////////////////////
    //
    //  HELPER METHODS
    //
    /////////////////////////////////////////////////////////////////////

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, falls through to ERROR_SAVING and a
        // not-saved broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            // Initialize the loader state to SAVING.
            setStatus(PlaylistStatus.SAVING);
            // Construct a file loader.
            loader = new PlaylistFile(playlist);
            if (loader != null) {
                try {
                    // Save the playlist to file synchronously.
                    loader.save(this, filename);
                    // Set the state of the loader to SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    // Send a broadcast that the playlist was successfully saved.
                    sendPlaylistSavedBroadcast(filename);
                    // Returning here skips the shared failure path below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Set the state of the loader to ERROR.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Send a broadcast that the playlist was not saved.
        sendPlaylistNotSavedBroadcast(filename);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new PlaylistFile();
        if (loader != null) {
            try {
                // Load the playlist from file synchronously.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Only continue if loading was neither cancelled
                // nor failed.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Determine the age of the playlist in milliseconds.
                    long age = now - loader.savedTime;
                    // If the maxAge parameter is greater than zero, then
                    // the loaded persistence data must be less than or
                    // equal to maxAge to be considered fresh.
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        // Build the playlist from the loaded data.
                        playlist = loader.createPlaylist(this);
                        // Set the state of the loader to FRESH.
                        setStatus(PlaylistStatus.FRESH);
                    } else
                        // Set the state of the loader to STALE.
                        setStatus(PlaylistStatus.STALE);
                } else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                // If the file does not exist:
                // * Set the status to NOT_FOUND.
                // * Return null to manager.
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                // If an I/O exception occurs for some reason:
                // * Set the status to ERROR_LOADING.
                // * Return null to manager.
                // * Print the stack for debugging.
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                e.printStackTrace();
            }
        }
        return (playlist);
    }

    /**
     * commit() writes synchronously, so getStatus() called right after this sees the new value.
     * The field update covers readers on other threads of this service.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_ID, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF_ID, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The playlist is published before sendBroadcast(), so a receiver calling getLoadedPlaylist()
     * gets this playlist.
     */
    private void sendPlaylistLoadedBroadcast(Playlist playlist,
                                             String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Expose the playlist to receivers.
        setLoadedPlaylist(playlist);
        // Also add the filename to the broadcast.
        intent.putExtra(EXTRA_FILENAME, filename);
        // Broadcast to the rest of the OS that the playlist is loaded.
        sendBroadcast(intent);
    }

    private void sendPlaylistNotLoadedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add these fields to the broadcast:
        // * Current status name
        // * Filename
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        // Broadcast to the rest of the OS that the playlist was not loaded.
        sendBroadcast(intent);
    }

    /**
     * Save and expand failures share the ERROR action. A save failure carries the filename and an
     * expand failure carries the playlist ID, and EXTRA_STATUS tells them apart.
     */
    private void sendPlaylistNotSavedBroadcast(String filename) {
        broadcastError(filename, null);
    }

    private void sendPlaylistNotExpandedBroadcast(String playlistId) {
        broadcastError(null, playlistId);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add these fields to the broadcast:
        // * Current status name
        // * Filename, if not null
        // * Playlist ID, if not null
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        // Broadcast to the rest of the OS that the operation failed.
        sendBroadcast(intent);
    }

    private void sendPlaylistSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    /**
     * The playlist must be non-null, because its ID is read below.
     */
    private void sendPlaylistExpandedBroadcast(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Expose the playlist to receivers.
        setLoadedPlaylist(playlist);
        // Also add the playlist ID to the broadcast.
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        // Broadcast to the rest of the OS that the playlist is expanded.
        sendBroadcast(intent);
    }
}
