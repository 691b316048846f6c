/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome by broadcast. onHandleIntent picks a branch by action. The
 * resulting playlist goes into a static field that the static accessors share. Expand and save
 * take their input from that field, so a load or expand must set it before them. Each step records
 * a PlaylistStatus both in a volatile field and in private shared preferences, which readStatus
 * and the is* helpers read from other components. Cancel intents are handled in onStartCommand on
 * the main thread, which flags the current loader and expander; the worker checks those flags
 * after its blocking calls.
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

/**
 * Asynchronously manages playlists
 */
public class Audio323542_PlaylistManager extends IntentService
{
	/**
	 * Preferences file and key holding the latest status as an enum constant name, which
	 * readStatus parses back with valueOf.
	 */
	private static final String PREFS_FILENAME_FOR_PLAYLIST_MANAGER = "net.mivorio.dev594165.app805135.Audio323542.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	public static final String ACTION_LOAD_PLAYLIST = "net.mivorio.dev594165.app805135.Audio323542.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE_PLAYLIST = "net.mivorio.dev594165.app805135.Audio323542.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND_PLAYLIST = "net.mivorio.dev594165.app805135.Audio323542.PlaylistManager.action.EXPAND";

	private static final String EXTRA_PREFIX = "net.mivorio.dev594165.app805135.PlaylistManager.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * A long extra that defaults to one day; zero or a negative value turns the age check in
	 * loadPlaylist off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * Carries status.name() in error and not-loaded broadcasts, so receivers learn which failure
	 * happened.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	public static final String ACTION_CANCEL_PLAYLIST_MANAGER = "net.mivorio.dev594165.app805135.Audio323542.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PREFIX = "net.mivorio.dev594165.app805135.Audio323542.PlaylistManager.broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/**
	 * Static, so it outlives a single service instance; it is set only by the loaded and expanded
	 * broadcasts or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile fileLoader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Only the cancel intent sets this to true and nothing here resets it, so later intents
	 * handled by the same instance also end as cancelled.
	 */
	private volatile boolean cancelled = false;
	
	public Audio323542_PlaylistManager()
	{
		super("Audio323542_PlaylistManager");
	}

	/**
	 * Reads the persisted status rather than the field, so it works from any component and still
	 * reports the last status after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper ctx)
	{
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expand may end in a
	 * save.
	 */
	static boolean isLoading(ContextWrapper ctx)
	{
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx)
	{
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A load in progress is cancelled on destroy, but while the status is SAVING the loader is
		// left alone so the save can finish; the expander is cancelled if it has started.
		if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isLoading() || fileLoader.isSaving())) {
			fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (expander != null && (expander.isStarted() || expander.isExpanding())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age: one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename ends with ERROR_LOADING; a null filename is left out
				// of the error broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after loadPlaylist returns because a cancel may flag the loader during
				// the load; the cancel then replaces whatever status loadPlaylist set with
				// CANCELLED_LOADING.
				if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					broadcastPlaylistLoaded(playlist, filename);
				} else {
					// The playlist is always null here. The status left by loadPlaylist (STALE,
					// NOT_FOUND or ERROR_LOADING) tells receivers why.
					broadcastPlaylistNotLoaded(playlist, filename);
				}				
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				// Only the current playlist's id and metadata are used; the tracks come from four
				// string-array resources named by the extras.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist inputPlaylist = currentPlaylist;
				if (inputPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = inputPlaylist.id;
				// Each id defaults to 0, which getStringArray cannot resolve, so all four extras
				// must be supplied or Resources.NotFoundException escapes onHandleIntent.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Example: with filename "" this is false whatever the flag says; a null filename
				// passes here, but savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist expandedPlaylist = null; 
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (inputPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// Kept in the field before expand runs, so onStartCommand and onDestroy
						// can cancel it mid-expansion.
						expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
						if (expander != null) {
							final String[] fileNames = resources.getStringArray(filesResId);
							final String[] fileTitles = resources.getStringArray(titlesResId);
							final String[] fileDescriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							expander.artist = inputPlaylist.artist;
							expander.genre = inputPlaylist.genre;
							expander.album = inputPlaylist.album;
							expander.albumArt = inputPlaylist.albumArt;
												
							// A null result from getPlaylist falls through to ERROR_EXPANDING
							// below.
							expandedPlaylist = expander.expand(fileNames, fileTitles, fileDescriptions, trackTypes).getPlaylist();
						}
					}
				}
				// Checked after expanding, because onStartCommand or onDestroy may call cancel()
				// while expand runs, or set cancelled before the expander exists.
				if (cancelled || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				// The expanded broadcast also makes this the current playlist. The optional save
				// then changes the status to SAVED or ERROR_SAVING and sends a second broadcast.
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					broadcastPlaylistExpanded(expandedPlaylist);
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Saves whatever is current; a null current playlist gives ERROR_SAVING and an
				// error broadcast.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Writes the playlist to filename. Success sets SAVED, sends the saved broadcast and returns
	 * early. A null playlist, null or empty filename, or IOException falls through to ERROR_SAVING
	 * and an error broadcast carrying the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			fileLoader = new Playlist.PlaylistFile(playlist);
			if (fileLoader == null) return;
			try {
				fileLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING); 
		broadcastError(filename, null);
	}

	/**
	 * Returns a playlist only when the file loads and is fresh enough, and sets FRESH in that
	 * case. A failed load sets ERROR_LOADING and a stale file sets STALE. FileNotFoundException
	 * sets NOT_FOUND and any other IOException sets ERROR_LOADING. A cancelled load returns null
	 * and leaves LOADING, which the caller replaces.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		fileLoader = new Playlist.PlaylistFile();
		Playlist playlist = null;
		if (fileLoader != null) {
			try {
				// Taken before load, so time spent loading does not count toward the file's age.
				final long now = System.currentTimeMillis();
				fileLoader.load(this, filename);
				if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
					if (fileLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				} else {
					// Example: maxAgeMillis 86,400,000 with the file saved 25 hours ago gives age
					// 90,000,000, which is too old, so STALE. A savedTime later than now gives a
					// negative age and is also STALE.
					final long age = now - fileLoader.savedTime;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = fileLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new status once
	 * this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		final SharedPreferences settings = getSharedPreferences(PREFS_FILENAME_FOR_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor preferencesEditor = settings.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(PREFS_STATUS, newStatus.name());
				preferencesEditor.commit();
			}
		}
	}
	
	/**
	 * Runs on the main thread as soon as the intent arrives, so a cancel takes effect while the
	 * worker is still busy. The super call queues the cancel intent too, which onHandleIntent then
	 * ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
	 * the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = ctx.getSharedPreferences(PREFS_FILENAME_FOR_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (settings != null && settings.contains(PREFS_STATUS)) {
			final String statusString = settings.getString(PREFS_STATUS, defaultStatus.name());
			return PlaylistStatus.valueOf(statusString);
		}
		return defaultStatus;
	}

	/**
	 * The status extra always comes from the field. Filename and playlist id are added only when
	 * they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);			
		}
		sendBroadcast(intent);
	}

	/**
	 * The filename extra is added even when it is null.
	 */
	private void broadcastPlaylistNotLoaded(final Playlist playlist, String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	/**
	 * Sets the current playlist before sending, so a receiver calling getCurrentPlaylist sees the
	 * new one; this broadcast carries no status extra.
	 */
	private void broadcastPlaylistLoaded(final Playlist playlist, final String filename)
	{
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	/**
	 * Like the loaded broadcast, it sets the current playlist first, and it identifies the result
	 * by playlist id rather than filename.
	 */
	private void broadcastPlaylistExpanded(final Playlist playlist)
	{
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			sendBroadcast(intent);
		}
	}
}
