/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread, picking
 * the job in onHandleIntent by intent action. The playlist lives in a static field: LOAD and
 * EXPAND replace it on success, and EXPAND and SAVE read it. Each step's status is kept in a
 * volatile field and also persisted to SharedPreferences, so other components can poll it through
 * getStatus and the is... helpers. Results go out as broadcasts, with failures sent as an ERROR
 * broadcast that carries the status name. CANCEL is acted on in onStartCommand on the main thread,
 * where it flags the running loader or expander as cancelled.
 */
package net.mivorio.dev594165.app805135;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio323541_PlaylistManager extends IntentService {

	/**
	 * Static, so it is shared across service instances and with callers through getCurrentPlaylist
	 * and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by CANCEL in onStartCommand; the worker checks it between steps.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the value persisted under "STATUS"; broadcasts read their STATUS extra from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio323541_PlaylistManager() {
		super("Audio323541_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * A maxAge of zero or less turns off the age check. With maxAge of one day (86,400,000 ms) and
	 * a file saved 25 hours ago, playlistAge is 90,000,000, which exceeds maxAge, so the result is
	 * STALE and null. A negative age, from a save time later than now, is also treated as STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Taken before load so the time spent loading does not count toward the playlist's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAge = now - loader.savedTime;
					if (maxAge > 0 && (playlistAge < 0L || playlistAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.createPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Null covers stale, not found, I/O error, and a loader that failed or was cancelled. For
		// a cancelled loader the status is left unchanged, so the caller must read status to tell
		// which.
		return playlist;
	}	

	/**
	 * Reads the persisted value rather than the field, so any context can poll it without holding
	 * the service instance. It returns UNKNOWN when nothing was stored yet. Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
				context.getSharedPreferences("net.mivorio.dev594165.app805135.Audio323541.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Filename and playlist id extras are added only when non-null, so receivers must treat both
	 * as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev594165.app805135.Audio323541.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING plus an error
	 * broadcast, the same as an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Assigned to the field so a CANCEL arriving during the save can reach this loader.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast that the playlist was saved
				Intent intent = new Intent();
				intent.setAction("net.mivorio.dev594165.app805135.Audio323541.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);

				// Returning here keeps a successful save from reaching the error tail below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for invalid input or an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev594165.app805135.Audio323541.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the new value is already visible to getStatus by
				// the time any broadcast that follows is sent.
				editor.commit();
			}
		}
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Based on the persisted status, so it answers the same from any component.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save that is in progress is left alone, while a load in progress is marked cancelled
		// by writing its state directly.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isLoading() || loader.isSaving()) {
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isStarted() || expander.isExpanding()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if ("net.mivorio.dev594165.app805135.Audio323541.PlaylistManager.action.LOAD".equals(action)) {
				// Persisted before the filename is checked so pollers see LOADING at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.FILENAME");
				// The default max age is one day.
				final long maxAge = intent.getLongExtra(
						"net.mivorio.dev594165.app805135.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAge);
				
				// Cancellation wins over the result: a playlist that did load is dropped, and
				// currentPlaylist is left unchanged.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					if (playlist != null) {
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction("net.mivorio.dev594165.app805135.Audio323541.PlaylistManager.broadcast.PLAYLIST_LOADED");
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so receivers calling getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = playlist;
						playlistLoadedIntent.putExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(playlistLoadedIntent);
					}
				} else {
					// STATUS tells receivers why loading failed: STALE, NOT_FOUND or ERROR_LOADING.
					Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction("net.mivorio.dev594165.app805135.Audio323541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistNotLoadedIntent.putExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.STATUS", status.name());
					playlistNotLoadedIntent.putExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(playlistNotLoadedIntent);
				}
			} else if ("net.mivorio.dev594165.app805135.Audio323541.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = Audio323541_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					String playlistId = playlist.id;

					// All four ids must name string-array resources; getStringArray throws
					// Resources.NotFoundException for an unknown id, such as the default 0.
					int filesResId = intent.getIntExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A missing filename is null, which does
					// not equal "", so the flag comes from the extra, and savePlaylist then
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = 
							!"".equals(filename) && 
							intent.getBooleanExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist newPlaylist = null;
					// Checked before any resources are read, so a cancel that has already arrived
					// skips the expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(typesResId);
									// Carried over so the expanded playlist keeps the source
									// playlist's artist, genre, album and album art.
									expander.artist = playlist.artist;
									expander.genre = playlist.genre;
									expander.album = playlist.album;
									expander.albumArt = playlist.albumArt;
									newPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
								}
							}
						}
					}

					// Checked again after expand returns, because CANCEL can arrive while
					// expansion runs on the worker.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction("net.mivorio.dev594165.app805135.Audio323541.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, matching the LOAD path.
							currentPlaylist = newPlaylist;
							playlistExpandedIntent.putExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id); 
							sendBroadcast(playlistExpandedIntent);
						}
						if (saveAfterExpanding) {
							// Runs after EXPANDED is stored and broadcast, so the status then
							// moves on to SAVING and finally SAVED or ERROR_SAVING.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("net.mivorio.dev594165.app805135.Audio323541.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again when its input is valid; otherwise the status
				// goes straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						Audio323541_PlaylistManager.getCurrentPlaylist(), 
						intent.getStringExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.FILENAME"));
			} else if ("net.mivorio.dev594165.app805135.Audio323541.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled by onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL takes effect while the
		// worker is still busy. The super call still queues CANCEL, which onHandleIntent ignores.
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.mivorio.dev594165.app805135.Audio323541.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					// The state is written directly; the worker sees it through isCancelled after
					// load returns.
					loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels a loader or expander that
				// is still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
