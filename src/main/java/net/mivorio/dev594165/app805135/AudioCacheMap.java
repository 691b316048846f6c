/*
 * Records the download state of each URL in the audio cache. Setters create an item on first use
 * of a non-empty URI, while getters return defaults (NONE, "", CacheItem.empty()) for an unknown
 * URI and create nothing. The LinkedHashMap keeps the order in which URIs were first seen, and
 * both the parcel and the file list the items in that order; each reader must consume the fields
 * in exactly the order its writer wrote them. generatePath picks an unused file name in the cache
 * folder, which setPath then records together with the downloader's temporary name.
 */
package net.mivorio.dev594165.app805135;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import net.mivorio.dev594165.app805135.CacheItem.CacheState;

/**
 * The <code>AudioCacheMap</code> keeps one {@link CacheItem} per URL. It is
 * parcelled between {@link AudioCacheService} and the services that save and
 * load it ({@link AudioCacheSaver}, {@link AudioCacheLoader}), and written to
 * their file in a simple stream format. The listener is not parcelled.
 * The map is used from the main thread and from worker threads, so access
 * to the items is synchronized; the listener is called outside the lock.
 */
public class AudioCacheMap implements BackgroundTask, Parcelable {

    /** the sentinel for "no map" */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Reads the fields in the order writeToParcel writes them; any difference would shift every
     * later field of every item.
     */
    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int i = 0, count = in.readInt(); i < count; ++i) {
                CacheItem item = new CacheItem();
                String url = in.readString();
                // valueOf throws IllegalArgumentException for a name that is not a CacheState.
                item.state = CacheState.valueOf(in.readString());
                item.available = in.readInt() != 0;
                item.path = in.readString();
                item.tempPath = in.readString();
                item.progress = in.readInt();
                map.items.put(url, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    /*--------------------------------------
     * Private Members
     *--------------------------------------*/
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * Volatile, so a listener set on one thread is seen by setStatus running on another.
     */
    private volatile CacheListener listener;

    /*--------------------------------------
     * Public Methods (from 'BackgroundTask')
     *--------------------------------------*/
    @Override
    public synchronized boolean hasItem(String fromUri) {
        // A null URI gives false without touching the map.
        return fromUri != null && items.containsKey(fromUri);
    }

    /**
     * @return true if the item has a path and its downloaded file was
     *         recorded as available.
     */
    @Override
    public synchronized boolean isCached(String fromUri) {
        CacheItem item = find(fromUri);
        // An item in state DONE with available false still counts as not cached, and so does an
        // available item whose path is "".
        return item != null && item.available && item.path.length() > 0;
    }

    @Override
    public synchronized CacheState getStatus(String fromUri) {
        CacheItem item = find(fromUri);
        return item != null ? item.state : CacheState.NONE;
    }

    @Override
    public synchronized String getPath(String fromUri) {
        CacheItem item = find(fromUri);
        return item != null ? item.path : "";
    }

    @Override
    public synchronized String getTempPath(String fromUri) {
        CacheItem item = find(fromUri);
        return item != null ? item.tempPath : "";
    }

    /**
     * Makes a file name in the cache directory from the hash of the URI, a
     * counter and the extension of the URI's last path segment. The name is
     * neither an existing file nor the path of another item. No file is created.
     */
    @Override
    public synchronized String generatePath(String fromUri) {
        if (fromUri == null || fromUri.length() <= 0) {
            return "";
        }
        String name = fromUri.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // ".mp3" is kept as the extension; ".backup1", with seven characters after the dot, is
        // dropped, and so is a dot followed by a symbol.
        String ext = (dot >= 0 && name.substring(dot).matches("\\.[A-Za-z0-9]{1,5}")) ? name.substring(dot) : "";
        String base = Integer.toHexString(fromUri.hashCode());
        File dir = new File(getCacheDirectory());
        // The counter resolves hash clashes and reuse: if "<hex>-0.mp3" exists on disk or is
        // another item's path, "<hex>-1.mp3" is tried next, and so on.
        for (int n = 0; ; ++n) {
            String path = new File(dir, base + "-" + n + ext).getPath();
            // Paths are checked both on disk and among the items, since a recorded path may not
            // exist as a file yet.
            if (!new File(path).exists() && !isPathUsed(path)) {
                return path;
            }
        }
    }

    /**
     * Records the bytes transferred; a URI without an item is ignored.
     */
    @Override
    public synchronized void setProgress(String fromUri, int bytesTransferred) {
        CacheItem item = find(fromUri);
        if (item != null) {
            // Unlike updateItem, this never creates an item for an unknown URI.
            item.progress = bytesTransferred;
        }
    }

    @Override
    public void updateItem(String fromUri, int numBytes, CacheState newStatus) {
        synchronized (this) {
            // obtain creates the item when needed, so the progress is kept even for a URI seen
            // here first.
            CacheItem item = obtain(fromUri);
            if (item != null) {
                item.progress = numBytes;
            }
        }
        // setStatus takes the lock again on its own and calls the listener only after releasing
        // it.
        setStatus(fromUri, newStatus);
    }

    /**
     * Assigns the path of the cached file, and the temporary path the
     * {@link FileDownloader} writes to before the file is complete.
     */
    @Override
    public synchronized void setPath(String fromUri, String path) {
        CacheItem item = obtain(fromUri);
        if (item != null) {
            // A null path is stored as "", so the getters and write never meet a null path.
            item.path = (path != null) ? path : "";
            // A path "/c/audio/1a2b-0.mp3" gets a temporary path of that path plus TEMP_SUFFIX; an
            // empty or null path clears both.
            item.tempPath = (path != null && path.length() > 0) ? path + FileDownloader.TEMP_SUFFIX : "";
        }
    }

    /**
     * Assigns the state, creating the item of an unknown URI, and tells
     * the listener when the state changed.
     */
    @Override
    public void setStatus(String fromUri, CacheState newStatus) {
        synchronized (this) {
            CacheItem item = obtain(fromUri);
            // The item is created even when newStatus is null; an unchanged state returns early,
            // so the listener hears each change only once.
            if (item == null || newStatus == null || item.state == newStatus) {
                return;
            }
            item.state = newStatus;
        }
        // Read into a local, so a setListener(null) from another thread between the check and the
        // call cannot cause a null dereference.
        CacheListener l = listener;
        if (l != null) {
            l.onStatusChanged(fromUri, newStatus);
        }
    }

    @Override
    public synchronized void setAvailable(String fromUri, boolean isAvailable) {
        CacheItem item = obtain(fromUri);
        if (item != null) {
            item.available = isAvailable;
        }
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * @return the "audio" folder in the app's cache directory.
     */
    @Override
    public String getCacheDirectory() {
        // Depends on AudioApplication.getContext, so it works only after the application's
        // onCreate has run.
        return new File(AudioApplication.getContext().getCacheDir(), "audio").getPath();
    }

    @Override
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = find(fromUri);
        // Never returns null, so callers need no null check.
        return item != null ? item : CacheItem.empty();
    }

    /*--------------------------------------
     * Public Methods (from 'Parcelable')
     *--------------------------------------*/
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // The count goes first, because createFromParcel reads it to know how many items follow.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.state.name());
            dest.writeInt(item.available ? 1 : 0);
            dest.writeString(item.path);
            dest.writeString(item.tempPath);
            dest.writeInt(item.progress);
        }
    }

    /*--------------------------------------
     * Package Methods (the cache file)
     *--------------------------------------*/
    /**
     * Writes every item to "out" (read back by {@link #read(DataInputStream)}).
     */
    synchronized void write(DataOutputStream out) throws IOException {
        // writeUTF throws UTFDataFormatException for a string whose modified UTF-8 form is longer
        // than 65535 bytes, which fails the whole write.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.available);
            out.writeUTF(item.path);
            out.writeUTF(item.tempPath);
            out.writeInt(item.progress);
        }
    }

    /**
     * @return a new map holding the items written by {@link #write(DataOutputStream)}.
     * @throws IOException if the data is incomplete or not a cache map.
     */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A negative count reads nothing, and a stream that ends early throws EOFException, which
        // is an IOException.
        for (int i = 0, count = in.readInt(); i < count; ++i) {
            CacheItem item = new CacheItem();
            String url = in.readUTF();
            try {
                item.state = CacheState.valueOf(in.readUTF());
            }
            catch (IllegalArgumentException e) {
                // Wrapped so that callers catch a single exception type; AudioCacheLoader then
                // starts with a new empty map.
                throw new IOException("Unknown cache state", e);
            }
            item.available = in.readBoolean();
            item.path = in.readUTF();
            item.tempPath = in.readUTF();
            item.progress = in.readInt();
            // If the same URL appears twice, the later entry wins.
            map.items.put(url, item);
        }
        return map;
    }

    /*--------------------------------------
     * Private Methods (callers hold the lock)
     *--------------------------------------*/
    private CacheItem find(String fromUri) {
        return fromUri != null ? items.get(fromUri) : null;
    }

    private CacheItem obtain(String fromUri) {
        // A null or empty URI never creates an item, so every setter ignores it.
        if (fromUri == null || fromUri.length() <= 0) {
            return null;
        }
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    private boolean isPathUsed(String path) {
        // Scans every item for each candidate name, so the cost grows with the number of items.
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }
}
