package net.mivorio.dev594165.app805135;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

import net.mivorio.dev594165.app805135.CacheItem.CacheState;

/**
 * The <code>AudioCacheService</code> is responsible for
 * caching downloaded audio files and keeping the in-memory
 * cache map in sync with its cache file.
 */
public class AudioCacheService extends Service implements BackgroundTask {

	/*--------------------------------------
	 * Private Members
	 *--------------------------------------*/
    private BackgroundTask cacheMap = new AudioCacheMap();
    private CacheListener listener;
    private final Handler handler = new Handler();
    private AudioCacheSaverReceiver saverReceiver;
    private boolean saving;
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;
    // cache file name of the last loaded cache file
    private String loadedFileName = "";
    // cache file name of the most recent request to load (if different than "loadedFileName")
    private String pendingFileName = "";
    private String loadingFileName;
    private FileDownloaderReceiver downloaderReceiver;
    
    /**
     * A {@link BroadcastReceiver} responsible for downloading status broadcasts
     * from the underlying {@link FileDownloader} service
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /*--------------------------------------
         * Public Methods (from 'BroadcastReceiver')
         *--------------------------------------*/
        /*
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        	
            String action = intent.getAction();
            
            if ("net.mivorio.dev594165.app805135.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            	final String fromUri = intent.getStringExtra("net.mivorio.dev594165.app805135.extra.FROM_URI");
            	if (fromUri == null || fromUri.length() <= 0) {
            		return;
            	}
            	// Broadcasts for URIs that are not in the current map are ignored. This includes
            	// downloads requested before a different cache file was loaded.
            	if (cacheMap.hasItem(fromUri)) {
                	final String toPath = intent.getStringExtra("net.mivorio.dev594165.app805135.extra.TO_PATH");
                	cacheMap.setStatus(fromUri,CacheState.DOWNLOADING);
                    // Broadcast message to inform the UI that a download has started
                    Intent newIntent = new Intent();
                    newIntent.setAction("net.mivorio.dev594165.app805135.AudioCache.broadcast.DOWNLOADING");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("net.mivorio.dev594165.app805135.extra.FROM_URI", fromUri);
                    newIntent.putExtra("net.mivorio.dev594165.app805135.extra.TO_PATH", toPath);
                    sendBroadcast(newIntent);
            	}
            }
            if ("net.mivorio.dev594165.app805135.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            	final String fromUri = intent.getStringExtra("net.mivorio.dev594165.app805135.extra.FROM_URI");
            	if (fromUri == null || fromUri.length() <= 0) {
            		return;
            	}
            	if (cacheMap.hasItem(fromUri)) {
                	final String toPath = intent.getStringExtra("net.mivorio.dev594165.app805135.extra.TO_PATH");
                	// Availability is recorded before the status changes to DOWNLOADED. Anything
                	// reacting to that status change therefore already sees the item as available.
                	cacheMap.setAvailable(fromUri, true);
                	cacheMap.setStatus(fromUri,CacheState.DOWNLOADED);
                	// The autoplay flag is passed through from the downloader to the UI broadcast,
                	// so the UI knows whether to start playback.
                	boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev594165.app805135.extra.AUTOPLAY", false);
                    // Broadcast message to inform the UI that one file has been downloaded.
                    Intent newIntent = new Intent();
                    newIntent.setAction("net.mivorio.dev594165.app805135.AudioCache.broadcast.DOWNLOADED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("net.mivorio.dev594165.app805135.extra.FROM_URI", fromUri);
                    newIntent.putExtra("net.mivorio.dev594165.app805135.extra.TO_PATH", toPath);
                    newIntent.putExtra("net.mivorio.dev594165.app805135.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(newIntent);
            	}
            	return;
            }
            if ("net.mivorio.dev594165.app805135.FileDownloader.broadcast.CANCELLED".equals(action)) {
            	final String fromUri = intent.getStringExtra("net.mivorio.dev594165.app805135.extra.FROM_URI");
            	if (fromUri == null || fromUri.length() <= 0) {
            		return;
            	}
            	if (cacheMap.hasItem(fromUri)) {
                	cacheMap.setStatus(fromUri,CacheState.CANCELLED);
            	}
            	return;
            }
        	// Broadcast error message from 'FileDownloader'
            if ("net.mivorio.dev594165.app805135.FileDownloader.broadcast.ERROR".equals(action)) {
            	final String fromUri = intent.getStringExtra("net.mivorio.dev594165.app805135.extra.FROM_URI");
            	if (fromUri == null || fromUri.length() <= 0) {
            		return;
            	}
            	if (cacheMap.hasItem(fromUri)) {
                	cacheMap.setStatus(fromUri,CacheState.ERROR);
                	// broadcast the error message
            		String errorMessage = intent.getStringExtra("net.mivorio.dev594165.app805135.extra.ERROR_MESSAGE");
                    // A message from the downloader is forwarded in the FILE extra. If there is
                    // none, a generic error is sent with an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("net.mivorio.dev594165.app805135.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("net.mivorio.dev594165.app805135.extra.FILE", errorMessage);
                        sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }
            	}
            }
        }
    }

    /**
     * A {@link BroadcastReceiver} responsible for status broadcasts
     * from the {@link AudioCacheSaver} service.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /*--------------------------------------
         * Public Methods (from 'BroadcastReceiver')
         *--------------------------------------*/
        /*
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        	
            String action = intent.getAction();
            if ("net.mivorio.dev594165.app805135.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            	String filename = intent.getStringExtra("net.mivorio.dev594165.app805135.extra.FILENAME");
            	// Only the result for the file most recently handed to saveCache is acted on.
            	// savingFileName is reset to "" afterwards so that the next save of the same name
            	// is not skipped by saveCache's duplicate check.
            	if (filename != null && filename.equals(savingFileName)) {
                    // Broadcast message to inform the UI that a save has completed.
                    Intent newIntent = new Intent();
                    newIntent.setAction("net.mivorio.dev594165.app805135.AudioCache.broadcast.SAVED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("net.mivorio.dev594165.app805135.extra.FILENAME", filename);
		            sendBroadcast(newIntent);
		            saving = false;
		            savingFileName = "";
		            // This is where a load deferred by requestLoad is started, after the save of
		            // the old file has finished. saving and savingFileName are reset before it, so
		            // a later save of the same file is not skipped as a duplicate.
		            if (pendingFileName != null && pendingFileName.length() > 0) {
		            	// spin off another task to load the cache, since there was
		            	// another request made while saving the old cache
		            	loadCache(pendingFileName);
		            	pendingFileName = "";
		            }
            	}
            	return;
            }
            if ("net.mivorio.dev594165.app805135.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            	String filename = intent.getStringExtra("net.mivorio.dev594165.app805135.extra.FILENAME");
            	if (filename != null && filename.equals(savingFileName)) {
                    // Broadcast message to inform the UI that a save has been cancelled.
                    broadcastCancelled(filename);
		            saving = false;
		            savingFileName = "";
		            if (pendingFileName != null && pendingFileName.length() > 0) {
		            	// spin off another task to load the cache, since there was
		            	// another request made while saving the old cache
		            	loadCache(pendingFileName);
		            	pendingFileName = "";
		            }
            	}
            	return;
            }
        	// Broadcast error message from 'AudioCacheSaver'
            if ("net.mivorio.dev594165.app805135.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            	String filename = intent.getStringExtra("net.mivorio.dev594165.app805135.extra.FILENAME");
            	if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
		            saving = false;
		            savingFileName = "";
		            if (pendingFileName != null && pendingFileName.length() > 0) {
		            	// spin off another task to load the cache, since there was
		            	// another request made while saving the old cache
		            	loadCache(pendingFileName);
		            	pendingFileName = "";
		            }
            	}
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /*--------------------------------------
         * Public Methods (from 'BroadcastReceiver')
         *--------------------------------------*/
        /*
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        	
            String action = intent.getAction();
            if ("net.mivorio.dev594165.app805135.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            	String filename = intent.getStringExtra("net.mivorio.dev594165.app805135.extra.FILENAME");
            	// Only the result for the file most recently handed to loadCache is applied.
            	// Results for any other file name are ignored, so a stale load cannot replace the
            	// map.
            	if (filename != null && filename.equals(loadingFileName)) {
            		loadedFileName = filename;
		            // update cache map
		            cacheMap = (AudioCacheMap) intent.getParcelableExtra("net.mivorio.dev594165.app805135.extra.AUDIO_CACHE");
              		if (filename.equals(pendingFileName)) {
            			pendingFileName = "";
            		}
		            // attach listener to cache map
		            cacheMap.setListener(new CacheListener() {
		                @Override
		                public void onStatusChanged(String fromUri, CacheState newStatus) {
		                    broadcastStatus(fromUri, newStatus);
		                    // Each change is broadcast first and then passed to the single
		                    // listener set through setListener, if there is one.
		                    if (listener != null) { listener.onStatusChanged(fromUri,newStatus); }
		                }
		            });
                    // Broadcast message to inform the UI that a load is completed.
                    Intent newIntent = new Intent();
                    newIntent.setAction("net.mivorio.dev594165.app805135.AudioCache.broadcast.LOADED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("net.mivorio.dev594165.app805135.extra.FILENAME", filename);
		            sendBroadcast(newIntent);
		            loading = false;
		            loadingFileName = "";
            	}
            	return;
            }
            if ("net.mivorio.dev594165.app805135.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            	String filename = intent.getStringExtra("net.mivorio.dev594165.app805135.extra.FILENAME");
            	if (filename != null && filename.equals(loadingFileName)) {
                    // Broadcast message to inform the UI that a load has been cancelled.
                    broadcastCancelled(filename);
		            loading = false;
		            loadingFileName = "";
            	}
            	return;
            }
        	// Broadcast error message from 'AudioCacheLoader'
            if ("net.mivorio.dev594165.app805135.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            	String filename = intent.getStringExtra("net.mivorio.dev594165.app805135.extra.FILENAME");
            	if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
		            loading = false;
		            loadingFileName = "";
            	}
            }
        }
    }

	/*--------------------------------------
	 * Public Methods (from 'Service')
	 *--------------------------------------*/
    
    /**
     * Returns a binder that gives clients direct access to this service.
     * 
     * @param intent The Intent that was used to bind to this service.
     * 
     * @return an IBinder through which clients can call on to the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
    }
    
    /**
     * Called by the system when the service is first created.  Do not call this method directly.
     * <p>
     * No parameters are provided for this method.
     */
    @Override
    public void onCreate() {
    	// The map is replaced when it is null or the EMPTY sentinel, so the service always starts
    	// with a map it can modify.
    	if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
    		cacheMap = new AudioCacheMap();
    	}
        // attach listener to cache map
        cacheMap.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(String fromUri, CacheState newStatus) {
                // Each change is broadcast first and then passed to the single listener set
                // through setListener, if there is one.
                broadcastStatus(fromUri, newStatus);
                if (listener != null) { listener.onStatusChanged(fromUri,newStatus); }
            }
        });
        // Each receiver is registered only while its field is null, which prevents a second
        // registration. onDestroy clears the fields after unregistering.
        if (downloaderReceiver == null) {
        	// create an intent filter that listens for various
        	// status messages broadcast by the background "FileDownloader" service
            final IntentFilter downloaderFilter = new IntentFilter("net.mivorio.dev594165.app805135.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("net.mivorio.dev594165.app805135.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("net.mivorio.dev594165.app805135.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("net.mivorio.dev594165.app805135.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, downloaderFilter);
        	}
        }
        if (saverReceiver == null) {
        	// create an intent filter that listens for various
        	// status messages broadcast by the background "AudioCacheSaver" service
            final IntentFilter saverFilter = new IntentFilter("net.mivorio.dev594165.app805135.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("net.mivorio.dev594165.app805135.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("net.mivorio.dev594165.app805135.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverFilter);
        		saving = false;
        		savingFileName = "";
        	}
        }
        if (loaderReceiver == null) {
        	// create an intent filter that listens for various
        	// status messages broadcast by the background "AudioCacheLoader" service
            final IntentFilter loaderFilter = new IntentFilter("net.mivorio.dev594165.app805135.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("net.mivorio.dev594165.app805135.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("net.mivorio.dev594165.app805135.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderFilter);
        		loading = false;
        		loadingFileName = "";
        	}
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 the flag form of registerReceiver is used with RECEIVER_NOT_EXPORTED, so
        // broadcasts from other apps do not reach these receivers. Older versions ignore that
        // flag, so there a sender must hold the app's signature permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(receiver, filter, AudioApplication.BROADCAST_PERMISSION, null);
        }
    }

    /**
     * Unregisters the receivers, saves the in-memory cache to the
     * last loaded cache file and releases the cache map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
    		savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
    		loadingFileName = "";
        }
        // save in-memory cache to cache file
        saveCache(loadedFileName);
        if (cacheMap != null) {
        	cacheMap.setListener(null);
        }
    	// The listener is detached first so this map no longer broadcasts status changes. Every
    	// public accessor checks cacheMap for null because it is null from this point on.
    	cacheMap = null;
    }

    /**
     * Handles the actions supported by this service: start, save cache,
     * load cache, set item, download and delete.
     * 
     * @param intent  The Intent supplied to startService().
     * @param flags   Additional data about this start request.
     * @param startId A unique integer representing this specific request to start.
     * 
     * @return {@link Service#START_NOT_STICKY}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// With START_NOT_STICKY the system does not restart the service with a null intent. Each
    	// intent carries exactly one action.
    	final String action = intent.getAction();
    	//
    	if (action.equals("net.mivorio.dev594165.app805135.AudioCache.action.START")) {
    		// nothing to do
    	}
    	else if (action.equals("net.mivorio.dev594165.app805135.AudioCache.action.SAVE_CACHE")) {
    		String filename = intent.getStringExtra("net.mivorio.dev594165.app805135.extra.FILENAME");
    		if (filename == null || filename.length() == 0) {
    			// When no file name is given, the same default file is used for both saving and
    			// loading.
    			filename = "net.mivorio.dev594165.app805135_cache.dat";
    		}
    		saveCache(filename);
    	}
    	else if (action.equals("net.mivorio.dev594165.app805135.AudioCache.action.LOAD_CACHE")) {
    		String filename = intent.getStringExtra("net.mivorio.dev594165.app805135.extra.FILENAME");
    		if (filename == null || filename.length() == 0) {
    			filename = "net.mivorio.dev594165.app805135_cache.dat";
    		}
    		loadCache(filename);
    	}
    	else if (action.equals("net.mivorio.dev594165.app805135.AudioCache.action.SET_ITEM")) {
    		// not handled
    	}
    	else if (action.equals("net.mivorio.dev594165.app805135.AudioCache.action.DOWNLOAD")) {
    		final String fromUri = intent.getStringExtra("net.mivorio.dev594165.app805135.extra.FROM_URI");
    		final boolean overwrite = intent.getBooleanExtra("net.mivorio.dev594165.app805135.extra.OVERWRITE", false);
    		final boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev594165.app805135.extra.AUTOPLAY", false);
    		download(fromUri, overwrite, autoPlay);
    	}
    	else if (action.equals("net.mivorio.dev594165.app805135.AudioCache.action.DELETE")) {
    		final String fromUri = intent.getStringExtra("net.mivorio.dev594165.app805135.extra.FROM_URI");
    		deleteItem(fromUri);
    	}
    	// If the process is killed, the service is not recreated until a new start request
    	// arrives.
    	return Service.START_NOT_STICKY;
    }

    /**
     * Called when all clients have disconnected from the service.
     *
     * @param intent The Intent that was used to bind to this service.
     *
     * @return true, so that onRebind is called when new clients bind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true;
    }

	/*--------------------------------------
	 * Public Methods
	 *--------------------------------------*/

    /**
     * Returns true if the item specified by parameter "fromUri"
	 * exists within the in-memory cache map.
     * 
     * @param fromUri The URI whose cache status is desired.
     */
	@Override
	public final boolean hasItem(String fromUri) {
		return cacheMap != null ? cacheMap.hasItem(fromUri) : false;
	}

    /**
     * Returns true if the item specified by parameter "fromUri"
     * has been downloaded    
     * 
     * @param fromUri The URI whose cache status is desired.
     */
    @Override
    public final boolean isCached(String fromUri) {
		return cacheMap != null ? cacheMap.isCached(fromUri) : false;
    }

    /**
     * Returns the cache status of the item specified by parameter "fromUri".
     * 
     * @param fromUri The URI whose cache status is desired
     * @return the item's {@link CacheState}, or {@link CacheState#NONE NONE}
     *         if there is no cache map.
     */
    @Override
    public final CacheState getStatus(String fromUri) {
		return cacheMap != null ? cacheMap.getStatus(fromUri) : CacheState.NONE;
    }

	/**
	 * Returns the full path to the cached file, if it exists on disk.
	 * 
     * @param   fromUri   The URI from which the file was downloaded
	 * 
	 * @return  a String containing the full pathname to the downloaded file
	 */
	@Override
	public final String getPath(String fromUri) {
		return cacheMap != null ? cacheMap.getPath(fromUri) : "";
	}

	/**
	 * Returns the full path to the temporary cache file, if it exists on disk.
	 * 
     * @param   fromUri   The URI from which the file was downloaded
	 * 
	 * @return  a String containing the full pathname to the downloaded file
	 */
	@Override
	public final String getTempPath(String fromUri) {
    	return cacheMap != null ? cacheMap.getTempPath(fromUri) : "";
	}

	/**
	 * Generates and returns a new path to the disk cache file that
	 * will store the final downloaded data from the specified URI.
	 * 
     * @param   fromUri   The URI from which the file is being downloaded
	 * 
	 * @return  a String containing the full pathname to the new file
	 */
	@Override
	public final String generatePath(String fromUri) {
		return cacheMap != null ? cacheMap.generatePath(fromUri) : "";
	}
	
	/**
	 * For a media item that is currently in the process of being downloaded,
	 * the downloader will report periodic updates on the number of bytes
	 * already downloaded.
	 * 
	 * This information may be used by a progress indicator widget on the UI.
	 * 
	 * @param fromUri
	 * @param bytesTransferred
	 */
	@Override
	public final void setProgress(String fromUri, int bytesTransferred) {
		if (cacheMap != null) cacheMap.setProgress(fromUri,bytesTransferred);
	}

    /**
     * Updates the specified CacheItem by setting the download
     * status as provided by parameter "newStatus".
     * 
     * The parameter "numBytes" should specifiy either a 
     * non-zero integer for the number of bytes transferred
     * in the case of a DOWNLOADING status, or the 
     * total number of bytes transferred for a DOWNLOADED
     * status. 
     * 
     * @param fromUri The URI of the media item to be downloaded
     * @param numBytes The number of bytes already transferred.
     * @param newStatus The CacheState to assign to this item.
     */
    @Override
    public final void updateItem(String fromUri, int numBytes, CacheState newStatus) {
		if (cacheMap != null) {
			cacheMap.updateItem(fromUri, numBytes, newStatus);
		}
	}

	/**
	 * After creating a new CacheItem, call this method to
	 * assign the full pathname to the disk cache file
	 * where the downloaded data is stored.
	 * 
     * @param   fromUri   The URI from which the file was downloaded
     * @param   path      A pathname to the downloaded file
	 */
	@Override
	public final void setPath(String fromUri, String path) {
		if (cacheMap != null) {
			cacheMap.setPath(fromUri, path);
		}
	}

	/**
	 * After creating a new CacheItem, call this method to
	 * assign a particular value to its "status" field.
	 * 
     * @param   fromUri     The URI from which the file was downloaded
	 * @param   newStatus   The new status to be assigned 
	 *                      to this CacheItem.
	 */
	@Override
	public final void setStatus(String fromUri, CacheState newStatus) {
		if (cacheMap != null) {
			cacheMap.setStatus(fromUri, newStatus);
		}
	}

	/**
	 * After creating a new CacheItem, call this method to
	 * assign a particular value to its "available" field.
	 * 
     * @param   fromUri     The URI from which the file was downloaded
	 * @param   isAvailable A boolean indicating whether the
	 *                      cached file is currently available.
	 */
	@Override
	public final void setAvailable(String fromUri, boolean isAvailable) {
		if (cacheMap != null) {
			cacheMap.setAvailable(fromUri, isAvailable);
		}
	}

	/**
	 * Assign a <code>CacheListener</code> that will be 
	 * notified of changes to content of the cache.
	 * 
	 * @param listener - <code>CacheListener</code>
	 */
	@Override
	public final void setListener(CacheListener listener) {
			// Only one listener is kept, and a new call replaces the previous one. The listener is
			// notified from the map's status callbacks.
			this.listener = listener;
	}

	/**
	 * Downloads the resource pointed to by the URL 
	 * specified in the "fromUri" parameter.
	 * 
	 * If the parameter "overwrite" equals false and the file
	 * is already cached on disk, no download is started and an
	 * "already in cache" broadcast is sent instead.
	 * 
	 * @param fromUri
	 * @param overwrite
	 * @param autoPlay
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoPlay) {
		if ((cacheMap == null) || (fromUri == null) || (fromUri.length() <= 0)) {
			return false;
		}
		// If the downloaded file already exists on the external
		// storage cache and the "overwrite" parameter is false, 
		// no new download request is needed.
		if (!overwrite && cacheMap.isCached(fromUri)) {
			String filepath = cacheMap.getPath(fromUri);
			File file = new File(filepath);
			//
			// If it also happens to exist on the file system
			// then there is no reason to download it again.
			if (file.exists()) {
				// The file is on disk, so the item becomes READY and listeners get
				// ALREADY_IN_CACHE with the existing path instead of a download. This path works
				// without a network, because the network check comes after it.
				cacheMap.setStatus(fromUri, CacheState.READY);
				// Broadcast message
				Intent intent = new Intent();
				intent.setAction("net.mivorio.dev594165.app805135.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("net.mivorio.dev594165.app805135.extra.FROM_URI", fromUri);
				intent.putExtra("net.mivorio.dev594165.app805135.extra.TO_PATH", filepath);
				intent.putExtra("net.mivorio.dev594165.app805135.extra.AUTOPLAY", autoPlay);
				sendBroadcast(intent);
				return true;
			}
		}
        // Returns false with no status change and no broadcast, so the item keeps whatever status
        // it had before.
        if (NetworkUtils.isNetworkAvailable() == false) {
        	return false;
        }
        //
        // If this file is not yet in the cache
        // then we need to request download from
        // the server.
        cacheMap.setStatus(fromUri, CacheState.QUEUED);
        // make sure the "CacheDir" folder exists
        File cacheDir = new File(cacheMap.getCacheDirectory());
		cacheDir.mkdirs(); // ensure directory exists
        // generate path to where the downloaded
        // file will be placed once its download
        // completes.
        final String toPath = cacheMap.generatePath(fromUri);
    	cacheMap.setPath(fromUri, toPath);
        //
        // Create an Intent to start the background 
        // file download.
        final Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("net.mivorio.dev594165.app805135.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev594165.app805135.extra.TO_PATH", cacheMap.getPath(fromUri));
        intent.putExtra("net.mivorio.dev594165.app805135.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("net.mivorio.dev594165.app805135.extra.AUTOPLAY", autoPlay);
        // The downloader always receives false here. The overwrite parameter only controls the
        // cached-file check above.
        intent.putExtra("net.mivorio.dev594165.app805135.extra.OVERWRITE", false);
        final ArrayList<String> unacceptable = new ArrayList<String>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("net.mivorio.dev594165.app805135.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        startService(intent);
		return true;
	}

    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("net.mivorio.dev594165.app805135.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // A generic error is sent with FILE as "", so receivers cannot tell which item failed.
        errorIntent.putExtra("net.mivorio.dev594165.app805135.extra.FILE", "");
        sendBroadcast(errorIntent);
    }

	final void broadcastStatus(String fromUri, CacheState newStatus) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("net.mivorio.dev594165.app805135.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the enum constant's name, so renaming a CacheState constant
        // changes what receivers get.
        statusIntent.putExtra("net.mivorio.dev594165.app805135.extra.STATUS", newStatus.name());
        statusIntent.putExtra("net.mivorio.dev594165.app805135.extra.FILE", fromUri);
        sendBroadcast(statusIntent);
	}

	/**
	 * @return the cache directory of the cache map, or "" if there is none.
	 */
	@Override
	public final String getCacheDirectory() {
		return cacheMap != null ? cacheMap.getCacheDirectory() : "";
	}

	/**
	 * @return the {@link CacheItem} associated with parameter "fromUri".
	 */
	@Override
	public final CacheItem getItem(String fromUri) {
		// Callers get an empty item rather than null when there is no map.
		return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty(); 
	}

	private void saveCache(String filename) {
		if (filename != null && filename.length() > 0) {
			// A save is skipped while another save of the same file name is in flight. A save of a
			// different name replaces savingFileName, so only the newest save's result is matched
			// by the receiver.
			if (cacheMap != null && !filename.equals(savingFileName)) {
		        // spin off a background service to store the cache map to disk
	        	Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
	            // The field is typed as BackgroundTask, and the saver needs the concrete
	            // AudioCacheMap as a parcelable extra.
	            intent.putExtra("net.mivorio.dev594165.app805135.extra.AUDIO_CACHE", (AudioCacheMap)cacheMap);
	            intent.putExtra("net.mivorio.dev594165.app805135.extra.FILENAME", filename);
	            saving = true;
	            savingFileName = filename;
		        startService(intent);
			}
		}
	}

	final void loadCache(String filename) {
		if (filename != null && filename.length() > 0) {
			// A load is skipped while a load of the same file name is in flight. If this file was
			// the pending one, starting it here clears the pending name.
			if (cacheMap != null && !filename.equals(loadingFileName)) {
		        // spin off a background service to load the cache map from disk
            	Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            	intent.putExtra("net.mivorio.dev594165.app805135.extra.FILENAME", filename);
	            loading = true;
	            loadingFileName = filename;
		        startService(intent);
		        if (filename.equals(pendingFileName)) {
		        	pendingFileName = "";
		        }
			}
		}
	}

	public final void requestLoad(String filename) {
        if (filename.length() > 0) {
            // When nothing has been loaded yet there is nothing to save, so the load starts
            // immediately.
            if (loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(filename);
            }
            else if (!filename.equals(loadedFileName)) {
                // A different file was requested while another is loaded, so the current map is
                // saved first and the new file is only remembered here; the load itself starts
                // from the saver receiver once that save reports SAVED, CANCELLED or ERROR. If a
                // save of the same file is already running, saveCache skips it and the load waits
                // for that save's result.
                pendingFileName = filename;
                // save in-memory cache to cache file
                saveCache(loadedFileName);
            }
            else {
                // The requested file is already loaded, so any earlier pending request is dropped.
                pendingFileName = "";
            }
        }
    }

    /**
     * Cancels the download of the resource specified
     * by the parameter "fromUri".
     * 
     * @param   fromUri   The URI from which the file was downloaded
     */
    public final void cancelDownload(String fromUri) {
		if ((cacheMap == null) || (fromUri == null) || (fromUri.length() <= 0)) {
			return;
		}
        final CacheState status = cacheMap.getStatus(fromUri);
        // Only an active download is cancelled. QUEUED and every other status are left untouched.
        if (status == CacheState.QUEUED) {
        	// queued downloads are not cancelled here
        }
        else if (status == CacheState.DOWNLOADING) {
            final Intent intent = new Intent("net.mivorio.dev594165.app805135.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("net.mivorio.dev594165.app805135.extra.FROM_URI", fromUri);
            startService(intent);
        }
    }

    /**
     * Delete item associated with parameter "fromUri" from the in-memory 
     * cache as well as from the user's external storage.
     * @param fromUri
     */
	public final boolean deleteItem(final String fromUri) {
		if ((cacheMap == null) || (fromUri == null) || (fromUri.length() <= 0)) {
			return false;
		}
        // Deletion requires a network connection, even though it only touches local storage.
        // Without one, false is returned and nothing changes.
        if (NetworkUtils.isNetworkAvailable() == false) {
        	return false;
        }
        if (cacheMap.isCached(fromUri)) {
            // get the local folder used to store the cached files
            final String localPath = cacheMap.getPath(fromUri);
	        if (localPath != null && localPath.length() > 0) {
	        	final File fileToDelete = new File(localPath);
	        	// The delete runs in a background task and true is returned before it finishes.
	        	// The map is updated and DELETED or ERROR is broadcast from the callback.
	        	if (fileToDelete.exists()) {
		            // spin off a "FileDeleteTask" to remove
		            // the specified file from this device's 
		            // filesystem.
		            //
	                (new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
	        			@Override
	        			public void onDeleteResult(boolean result) {
	        	            if (result) {
		            			// indicate "UNAVAILABLE" since the cached file has been deleted
	        	            	cacheMap.setAvailable(fromUri, false);
	            				cacheMap.setStatus(fromUri, CacheState.READY);
	    		                Intent broadcastIntent = new Intent();
	    		                broadcastIntent.setAction("net.mivorio.dev594165.app805135.AudioCache.broadcast.DELETED");
	    		                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		                broadcastIntent.putExtra("net.mivorio.dev594165.app805135.extra.FROM_URI", fromUri);
	    		                broadcastIntent.putExtra("net.mivorio.dev594165.app805135.extra.TO_PATH", localPath);
	    		                sendBroadcast(broadcastIntent);
	        	            }
	        	            else {
	        	                // Broadcast an error message postback to the activity
	        	                String message = getString(R.string.unable_to_delete_file, localPath);
	        	                Intent intent = new Intent();
	        	                intent.setAction("net.mivorio.dev594165.app805135.AudioCache.broadcast.ERROR");
	        	                intent.addCategory(Intent.CATEGORY_DEFAULT);
	        	                intent.putExtra("net.mivorio.dev594165.app805135.extra.ERROR_MESSAGE", message);
	        	                intent.putExtra("net.mivorio.dev594165.app805135.extra.FILE", fromUri);
	        	                sendBroadcast(intent);
	        	            }
	        			}})).execute(localPath);
		            return true;
	        	}
	        	else {
	        		// The file is already gone from disk, so the map is updated without a
	        		// broadcast, and the method still reports true.
	        		cacheMap.setAvailable(fromUri, false);
	        		cacheMap.setStatus(fromUri, CacheState.READY);
	        	}
	        }
            return true;
        }
        // false means the URI has no cached entry, so there is nothing to delete.
        return false;
    }

	final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev594165.app805135.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev594165.app805135.extra.FILENAME", filename);
        sendBroadcast(intent);
	}
}
