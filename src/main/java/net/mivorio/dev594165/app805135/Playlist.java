/*
 * Keeps an ordered track list, a current index (-1 for none) and repeat and shuffle settings, and
 * moves that index for previous, next and shuffle. Builder makes a list straight from four
 * parallel string arrays. PlaylistExpander makes one on a worker thread, opening each M3U entry
 * from the assets folder or over HTTP and splicing its tracks in. PlaylistFile writes a list to a
 * private app file as JSON and reads it back. The expander and the file both poll a cancel flag
 * set from another thread, so a long read or write stops between tracks or lines.
 */
package net.mivorio.dev594165.app805135;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * An ordered list of tracks with a current index and repeat and shuffle settings. A Builder makes
 * it from a screen's resource arrays, a PlaylistExpander replaces its M3U entries by the tracks
 * they list, and a PlaylistFile saves it as JSON in the app's files and reads it back.
 */
public class Playlist {
    /**
     * MANUAL is a user skip and always moves on; TRACK_ENDED lets repeatMode decide in advance().
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }
    public enum PlaylistType { AUTOMATIC }
    /**
     * These constants are saved by name() and restored with valueOf, so renaming one makes older
     * playlist files fail to load with an IOException.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Shared by every playlist's shuffle(); set up by ensureInitialized(). */
    private static Random random;

    /** folder is the id's part before '/': the assets folder of the ASSET tracks. */
    public String id, name, artist, genre, album, albumArt, folder;
    /**
     * These defaults make a new playlist play once through, in stored order.
     */
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Never written to the saved JSON, so a loaded playlist always starts Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public PlaylistType playlistType;
    public String ownerClassName;

    /**
     * Each playlist owns its list: every constructor call here passes a fresh ArrayList, and
     * shuffle reorders it in place.
     */
    private final List<AudioItem> items;
    /**
     * setCurrentIndex and fromJson store any int unchecked, so readers go through isValidIndex and
     * get null for out-of-range values.
     */
    private int currentIndex = -1;

    private Playlist(String id, List<AudioItem> items) {
        this.id = id;
        // folder is derived once here; assigning the public id later does not update it.
        this.folder = folderOf(id);
        this.items = items;
    }

    public int size() {
        return(items.size());
    }

    /** The item at i, or null when i is not a valid index. */
    public AudioItem getItem(int i) {
        return(isValidIndex(i) ? items.get(i) : null);
    }

    /** -1 when no track is selected. */
    public int getCurrentIndex() {
        return(currentIndex);
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /** The selected item, or null when none is selected. */
    public AudioItem getCurrentItem() {
        return(getItem(currentIndex));
    }

    public boolean isValidIndex(int i) {
        return((i >= 0) && (i < items.size()));
    }

    /** The url of the item at i, or null when i is not a valid index. */
    public String getUrl(int i) {
        return(isValidIndex(i) ? items.get(i).url : null);
    }

    /** The index of the first track that isSameAs(item), or -1. */
    public int indexOf(AudioItem item) {
        // Returns the earliest match, so duplicate tracks always resolve to the first copy.
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).isSameAs(item))
                return(i);
        }
        return(-1);
    }

    /** The index of the first track with this url, or -1. */
    public int indexOf(String url) {
        for (int i = 0; i < items.size(); ++i) {
            // TextUtils.equals treats two nulls as equal, so indexOf(null) finds the first track
            // that has no url.
            if (TextUtils.equals(items.get(i).url, url))
                return(i);
        }
        return(-1);
    }

    /** Selects the track before the current one, wrapping from the first to the last. */
    public void previous() {
        // From -1 or 0 this picks the last track. With 4 tracks, index 0 becomes 3 and index 2
        // becomes 1. An empty list is left alone.
        if (!items.isEmpty())
            currentIndex = (currentIndex > 0) ? currentIndex - 1 : items.size() - 1;
    }

    /**
     * Selects the next track. MANUAL always moves on, wrapping to the first track. TRACK_ENDED
     * follows the repeat mode: ONE_TRACK keeps the track, ALL_TRACKS wraps, OFF stops at the end.
     * Returns true when there is a track to play, false (index unchanged) when there is none.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty())
            return(false);
        // Repeat-one keeps the index and only reports whether it points at a track, so with
        // nothing selected it returns false.
        if ((reason == AdvanceReason.TRACK_ENDED) && (repeatMode == RepeatMode.ONE_TRACK))
            return(isValidIndex(currentIndex));
        // From -1 (nothing selected) next is 0, so the first advance selects the first track.
        int next = currentIndex + 1;
        // With 3 tracks at index 2, next is 3. A finished track with repeat OFF returns false and
        // leaves index 2; anything else wraps to 0.
        if (next >= items.size()) {
            if ((reason == AdvanceReason.TRACK_ENDED) && (repeatMode == RepeatMode.OFF))
                return(false);
            next = 0;
        }
        currentIndex = next;
        return(true);
    }

    /** Reorders the tracks at random; the current track stays current at its new index. */
    public void shuffle() {
        ensureInitialized();
        // The current item is captured before the reorder and found again with List.indexOf, which
        // compares with equals and takes the first match.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, random);
        if (current != null)
            currentIndex = items.indexOf(current);
    }

    /** An equivalent list: same id and the same track urls, in any order. */
    public boolean isSameAs(Playlist other) {
        // Id and size are compared first, so the sorting is skipped when the lists plainly differ.
        if ((other == null) || !TextUtils.equals(id, other.id) || (other.size() != size()))
            return(false);
        List<String> urls = urlsOf(this), otherUrls = urlsOf(other);
        // Sorting makes order irrelevant but keeps counts: [a,a,b] and [a,b,b] have the same size
        // yet differ.
        Collections.sort(urls);
        Collections.sort(otherUrls);
        return(urls.equals(otherUrls));
    }

    /** The very same instance. */
    public boolean isSamePlaylist(Playlist other) {
        return(this == other);
    }

    /** i is a valid index and the current one. */
    public boolean isCurrentIndex(int i) {
        return(isValidIndex(i) && (i == currentIndex));
    }

    /** True when a track of the arrays has the type "m3u", so the playlist must be expanded. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        String[] types = context.getResources().getStringArray(typesArrayRes);
        String[] files = context.getResources().getStringArray(filesArrayRes);
        // Stops at the shorter array; files is read only for its length, and the first m3u type
        // found decides.
        for (int i = 0; (i < types.length) && (i < files.length); ++i) {
            if (typeOf(types[i]) == AudioItem.StreamType.M3U)
                return(true);
        }
        return(false);
    }

    /** Sets up the Random that shuffle() uses, once. */
    public static synchronized void ensureInitialized() {
        // synchronized so that two threads calling shuffle at once cannot create two Randoms.
        if (random == null)
            random = new Random();
    }

    private static List<String> urlsOf(Playlist playlist) {
        List<String> urls = new ArrayList<String>();
        for (AudioItem item : playlist.items)
            urls.add((item.url != null) ? item.url : "");
        return(urls);
    }

    /** The part of the id before '/', or "" when there is none. */
    private static String folderOf(String id) {
        // "radio/rock" gives "radio", "a/b/c" gives "a", and "rock" or a null id gives "".
        int slash = (id != null) ? id.indexOf('/') : -1;
        return((slash >= 0) ? id.substring(0, slash) : "");
    }

    /** A *_track_types string ("asset", "url", "stream", "m3u") as a StreamType. */
    private static AudioItem.StreamType typeOf(String type) {
        // Locale.US keeps " m3u " mapping to M3U on any device locale. An unknown string makes
        // valueOf throw IllegalArgumentException, and a null one throws NullPointerException.
        return(AudioItem.StreamType.valueOf(type.trim().toUpperCase(Locale.US)));
    }

    private static boolean isHttp(String url) {
        String lower = url.toLowerCase(Locale.US);
        return(lower.startsWith("http://") || lower.startsWith("https://"));
    }

    /**
     * Close errors are only printed, so a failure in a finally block never hides an exception
     * already thrown.
     */
    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Makes a playlist from a screen's four parallel resource arrays, one item per entry, without
     * fetching anything: an "m3u" entry stays one item. Without withTracks() the playlist is empty
     * and carries only the settings (a manager then expands it).
     */
    public static class Builder {
        /** The playlist id, "folder/name"; its folder part is the tracks' assets folder. */
        public String storageKey;
        public PlaylistType playlistType;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        /**
         * withTracks appends, so calling it twice joins both sets of arrays.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        /** The context is not kept: withTracks() is given the one it reads the arrays with. */
        public Builder(Context context) {
        }

        /**
         * The loop runs over files, so the titles, descriptions and types arrays need at least as
         * many entries.
         */
        public Builder withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            String[] files = context.getResources().getStringArray(filesRes);
            String[] titles = context.getResources().getStringArray(titlesRes);
            String[] descriptions = context.getResources().getStringArray(descriptionsRes);
            String[] types = context.getResources().getStringArray(typesRes);
            for (int i = 0; i < files.length; ++i)
                items.add(new AudioItem(files[i], titles[i], descriptions[i], typeOf(types[i])));
            return(this);
        }

        public Playlist build() {
            // The copy keeps later withTracks calls from changing a built playlist, and build can
            // be called again for another instance.
            Playlist playlist = new Playlist(storageKey, new ArrayList<AudioItem>(items));
            playlist.playlistType = playlistType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            return(playlist);
        }
    }

    /**
     * Makes a playlist from the four arrays, replacing each "m3u" entry by the entries of that M3U
     * file: an asset in the playlist's folder or an http(s) URL. Runs on a manager's worker
     * thread; cancel() may come from another thread and is seen between entries and lines.
     */
    public static class PlaylistExpander {
        /** Copied to the expanded playlist. */
        public String artist, genre, album, albumArt;

        private final String id, name, folder;
        /**
         * volatile because cancel() and the getters are called from other threads while expand()
         * runs on the worker.
         */
        private volatile boolean cancelled, started, expanding;
        /**
         * Stays null until an expand completes with every M3U read and no cancel.
         */
        private Playlist playlist;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
            this.folder = folderOf(id);
        }

        /** Expands the entries; getPlaylist() then gives the result. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            List<AudioItem> items = new ArrayList<AudioItem>();
            // Becomes false at the first unreadable M3U, which ends the loop and leaves no
            // playlist.
            boolean read = true;
            for (int i = 0; (i < files.length) && read && !cancelled; ++i) {
                AudioItem.StreamType type = typeOf(types[i]);
                if (type == AudioItem.StreamType.M3U)
                    read = readM3u(files[i], descriptions[i], items);
                else
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
            }
            // Only a complete, uncancelled run publishes a playlist, so callers never see a
            // half-expanded list.
            if (read && !cancelled) {
                playlist = new Playlist(id, items);
                playlist.name = name;
                playlist.artist = artist;
                playlist.genre = genre;
                playlist.album = album;
                playlist.albumArt = albumArt;
            }
            started = false;
            return(this);
        }

        /** The expanded playlist, or null when expand() was cancelled or an M3U could not be read. */
        public Playlist getPlaylist() {
            return(playlist);
        }

        /** Stops expand() at the next entry or line; callable from any thread. */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return(cancelled);
        }

        /** expand() has begun and not yet returned. */
        public boolean isStarted() {
            return(started);
        }

        /** An M3U file is being read now. */
        public boolean isExpanding() {
            return(expanding);
        }

        /**
         * Adds the entries of one M3U file to items. "#EXTINF:seconds,title" gives the next entry's
         * title, and -1 seconds makes it a live stream; other entries are remote files (http) or
         * assets in the folder. Returns false when the file could not be read.
         */
        private boolean readM3u(String file, String description, List<AudioItem> items) {
            // Raised for the whole read and cleared in finally on every exit.
            expanding = true;
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            try {
                InputStream in;
                // URLs are read over HTTP; any other name is an asset under the playlist's folder,
                // so folder "radio" and file "list.m3u" open "radio/list.m3u".
                if (isHttp(file)) {
                    connection = (HttpURLConnection) new URL(file).openConnection();
                    in = connection.getInputStream();
                } else
                    in = AudioApplication.getContext().getAssets().open((folder.length() > 0) ? folder + "/" + file : file);
                reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line, title = null;
                boolean live = false;
                // cancel is checked before each line, so a long remote file stops within one line.
                while (!cancelled && ((line = reader.readLine()) != null)) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:-1,Jazz" is live with the title "Jazz"; "#EXTINF:215,Song" is
                        // not live; without a comma the title is null. "#EXTINF:" holds no comma,
                        // so the comma sits at 8 or later and substring(8, comma) stays in range.
                        live = "-1".equals(((comma >= 0) ? line.substring(8, comma) : line.substring(8)).trim());
                        title = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                    } else if ((line.length() > 0) && !line.startsWith("#")) {
                        // A live marker wins over the scheme. Otherwise http gives URL and
                        // anything else ASSET, with the line stored as written, without the folder
                        // prefix.
                        AudioItem.StreamType type = live ? AudioItem.StreamType.STREAM
                                : (isHttp(line) ? AudioItem.StreamType.URL : AudioItem.StreamType.ASSET);
                        items.add(new AudioItem(line, TextUtils.isEmpty(title) ? fileName(line) : title, description, type));
                        // Reset so that one #EXTINF applies only to the entry right after it.
                        title = null;
                        live = false;
                    }
                }
                // Also true when cancelled part-way; expand() then sees the flag and publishes
                // nothing.
                return(true);
            } catch (IOException e) {
                e.printStackTrace();
                return(false);
            } finally {
                close(reader);
                if (connection != null)
                    connection.disconnect();
                expanding = false;
            }
        }

        /** The part of a path or URL after its last '/', or the whole of it when that is empty. */
        private static String fileName(String path) {
            String last = path.substring(path.lastIndexOf('/') + 1);
            return((last.length() > 0) ? last : path);
        }
    }

    /**
     * A playlist saved as JSON in the app's files: PlaylistFile(playlist).save(), or
     * PlaylistFile().load() then createPlaylist(). Runs on a manager's worker thread; the manager
     * cancels from the main thread by setting state to CANCELLED.
     */
    public static class PlaylistFile {
        /**
         * CANCELLED is sticky: setState never replaces it, so it outlasts the DONE or FAILED the
         * worker would set.
         */
        public enum FileState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * volatile because the manager writes CANCELLED from the main thread while save or load
         * runs on the worker.
         */
        public volatile FileState state = FileState.IDLE;
        /** When the loaded file was saved, epoch ms. */
        public long savedTime;

        /** The playlist to save, or the one load() read. */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Writes the playlist to the named file in the app's files, stamped with the time now. */
        public void save(Context context, String name) throws IOException {
            setState(FileState.SAVING);
            OutputStream out = null;
            try {
                // The JSON is built before the file is opened. A cancel during toJson throws at
                // the next check, so the file is never truncated or partly written.
                JSONObject json = toJson(playlist, System.currentTimeMillis());
                if (isCancelled())
                    throw new InterruptedIOException("Saving " + name + " was cancelled");
                // MODE_PRIVATE replaces any earlier file of the same name.
                out = context.openFileOutput(name, Context.MODE_PRIVATE);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                setState(FileState.DONE);
            } catch (JSONException e) {
                setState(FileState.FAILED);
                throw new IOException("Cannot save " + name, e);
            } catch (IOException e) {
                setState(FileState.FAILED);
                throw e;
            } finally {
                close(out);
            }
        }

        /**
         * Reads the named file; FileNotFoundException when there is none, IOException when it can't
         * be read or is not a playlist. When cancelled it returns early and isCancelled() is true.
         */
        public void load(Context context, String name) throws FileNotFoundException, IOException {
            setState(FileState.LOADING);
            BufferedReader reader = null;
            try {
                // A missing file throws FileNotFoundException, which is an IOException, so it is
                // marked FAILED and rethrown unchanged.
                reader = new BufferedReader(new InputStreamReader(context.openFileInput(name), StandardCharsets.UTF_8));
                StringBuilder text = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Returning early leaves the state CANCELLED and the previous playlist
                    // untouched.
                    if (isCancelled())
                        return;
                    text.append(line).append('\n');
                }
                JSONObject json = new JSONObject(text.toString());
                Playlist loaded = fromJson(json);
                // fromJson gives null only on cancel, so this return also keeps CANCELLED.
                if (loaded == null)
                    return;
                // savedTime is required: without it a JSONException is thrown and reported as not
                // a playlist file.
                savedTime = json.getLong("savedTime");
                playlist = loaded;
                setState(FileState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                setState(FileState.FAILED);
                throw new IOException("Not a playlist file: " + name, e);
            } catch (IOException e) {
                setState(FileState.FAILED);
                throw e;
            } finally {
                close(reader);
            }
        }

        /** The playlist that load() read, or null when nothing was loaded. */
        public Playlist createPlaylist(Context context) {
            // Returns the instance load stored, not a copy, so repeated calls share one playlist;
            // the context is not read.
            return(playlist);
        }

        public boolean isLoading() {
            return(state == FileState.LOADING);
        }

        public boolean isSaving() {
            return(state == FileState.SAVING);
        }

        public boolean isCancelled() {
            return(state == FileState.CANCELLED);
        }

        public boolean hasFailed() {
            return(state == FileState.FAILED);
        }

        /** A cancel set from the main thread is never overwritten. */
        private void setState(FileState value) {
            if (state != FileState.CANCELLED)
                state = value;
        }

        /** Stops between tracks when cancelled; save() then reports it. */
        private JSONObject toJson(Playlist list, long time) throws JSONException {
            // org.json drops a key when put is given null, so null fields are absent from the
            // file, and fromJson's optString fallbacks read them back as null.
            JSONObject json = new JSONObject();
            json.put("savedTime", time);
            json.put("id", list.id);
            json.put("name", list.name);
            json.put("artist", list.artist);
            json.put("genre", list.genre);
            json.put("album", list.album);
            json.put("albumArt", list.albumArt);
            json.put("playlistType", (list.playlistType != null) ? list.playlistType.name() : null);
            json.put("ownerClassName", list.ownerClassName);
            json.put("repeatMode", list.repeatMode.name());
            json.put("shuffleMode", list.shuffleMode.name());
            // Saved unchecked, -1 included, and restored as it is.
            json.put("currentIndex", list.currentIndex);
            JSONArray tracks = new JSONArray();
            // A cancel stops the track loop early, but save() then throws before writing, so a
            // partial track list is never stored.
            for (int i = 0; (i < list.items.size()) && !isCancelled(); ++i) {
                AudioItem item = list.items.get(i);
                JSONObject track = new JSONObject();
                track.put("url", item.url);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("type", item.streamInfo.name());
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return(json);
        }

        /** The playlist in json, or null when cancelled between tracks. */
        private Playlist fromJson(JSONObject json) throws JSONException {
            // tracks, each track's type, repeatMode, shuffleMode and currentIndex are required; a
            // missing one throws JSONException.
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length(); ++i) {
                // Cancel is checked before each track, returning null instead of a partial list.
                if (isCancelled())
                    return(null);
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.optString("url", null), track.optString("title", null),
                        track.optString("description", null), AudioItem.StreamType.valueOf(track.getString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                items.add(item);
            }
            // A missing id gives null, which folderOf turns into an empty folder.
            Playlist list = new Playlist(json.optString("id", null), items);
            list.name = json.optString("name", null);
            list.artist = json.optString("artist", null);
            list.genre = json.optString("genre", null);
            list.album = json.optString("album", null);
            list.albumArt = json.optString("albumArt", null);
            String type = json.optString("playlistType", null);
            // playlistType is left out of the file when it is null on save, so it comes back null.
            list.playlistType = (type != null) ? PlaylistType.valueOf(type) : null;
            list.ownerClassName = json.optString("ownerClassName", null);
            list.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            list.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            list.currentIndex = json.getInt("currentIndex");
            return(list);
        }
    }
}
