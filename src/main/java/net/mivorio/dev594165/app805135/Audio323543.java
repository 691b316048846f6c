/*
 * Shows a playlist of tracks and, on a long press, a dialog with details about one track. In
 * onCreate the playlist either comes from the playlist manager service, which is asked to load the
 * saved file, or is built at once from the resource arrays. The receiver registered in onStart and
 * unregistered in onStop takes the manager's LOADED, EXPANDED and NOT_LOADED broadcasts, and
 * NOT_LOADED leads to an expand request. Track info runs from the context menu to pendingItem to
 * showDialog(3), whose onPrepareDialog starts a lookup; showTrackInfo then swaps dialog 3 for
 * dialog 2 on the main thread. The trackInfo* fields, pendingItem and the scroll position travel
 * through the saved-instance bundle, so both dialogs come back after a configuration change.
 */
package net.mivorio.dev594165.app805135;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * Audio list screen whose playlist comes from Audio323543_PlaylistManager (loaded from its saved
 * file, or expanded from the resource arrays when no file is loaded, and saved again on stop). A
 * long press on a row offers the track info, fetched through the helpers TrackInfoDialogListener,
 * TrackInfoCallbackImpl, ShowTrackInfoRunnable and ErrorToastRunnable and shown in dialog 2; dialog
 * 3 is the progress dialog shown while the info is fetched. The members those helpers call are
 * static and take the screen as their first argument.
 */
public class Audio323543 extends MivorioActivity implements TrackListAdapter.TrackMenuListener {

    /**
     * Sent as the FILENAME extra on the load, expand and save intents, so all three requests name
     * the same file.
     */
    private static final String PLAYLIST_FILENAME = "Audio323543_playlist.json";
    /**
     * Given to every playlist built here: the one built directly from the arrays and the seed
     * handed to the manager before an expand.
     */
    private static final String STORAGE_KEY = "Audio323543/playlist_805135_594165_323543";
    /**
     * Prefix of both the service actions (action.LOAD, action.EXPAND, action.SAVE) and the
     * broadcast actions that onStart filters on and the receiver compares against.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev594165.app805135.Audio323543.PlaylistManager.";
    /**
     * Every extra key on the intents sent to the manager is built from this prefix.
     */
    private static final String EXTRA_PREFIX = "net.mivorio.dev594165.app805135.PlaylistManager.extra.";

    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Inflated in onCreateDialog(2) and null until then; onSaveInstanceState, resetTrackInfo and
     * refreshTrackInfoViews all check for null before using it.
     */
    View trackInfoView;
    /**
     * Saved in and restored from the bundle, reset to 0 for each new track, and applied to the
     * scroll view by the runnable posted in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;        // Title to show in track info dialog
    String trackInfoAlbum;        // Album to show in track info dialog
    String trackInfoArtist;       // Artist to show in track info dialog
    String trackInfoYear;         // Year to show in track info dialog
    String trackInfoShoutcast;    // Shoutcast info to show in track info dialog
    String trackInfoDescription;  // Description to show in track info dialog
    boolean showingTrackInfo;     // Set true when showing track info dialog
    AudioItem pendingItem;        // Set when dialog is being shown but we don't have the track info yet
    InfoTask currentTask;         // Set while a track info task is running
    volatile String lastBadStreamUrl;  // The last live url whose stream info the listener could not read

    private boolean playlistExpandable;  // If true, the playlist is loaded, expanded and saved by the manager
    private PlaylistManagerReceiver playlistManagerReceiver;
    private RecyclerView recyclerView;
    private Playlist playlist;
    /**
     * Created while the activity is constructed on the main thread, so every runnable posted to it
     * runs on the main thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio323543_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The music_controls stub of audio_main stays uninflated: this screen has no player controls.
     * A track info dialog that was showing, or an info fetch that was pending, makes the playlist
     * load with a maximum age of 0.
     */
    @Override
    public void onCreate(Bundle bundle) {
        // Becomes true when the restored state has either a showing info dialog or a lookup that
        // was still pending.
        boolean haveTrackInfo = false;

        super.onCreate(bundle);

        setToolbarTitle(R.string.Audio323543_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The bundle is null on a first launch, so all track info fields then keep their defaults.
        if(bundle != null) {
            haveTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = haveTrackInfo;
            lastBadStreamUrl = bundle.getString("LastBad7Html");
            // Null when nothing was pending, because onSaveInstanceState puts this key only for a
            // non-null item.
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
                haveTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            // Defaults to 0 when the key is absent, which happens when the dialog was not showing
            // at save time.
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
        }

        // Chooses the path for the whole lifetime of the screen: manager load, expand and save, or
        // a playlist built directly from the arrays.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio323543_track_types,
                R.array.Audio323543_track_files);

        // While the manager is loading, its broadcast brings the playlist to the receiver.
        if(!Audio323543_PlaylistManager.isLoadingOrExpanding(this)) {
            if(playlistExpandable) {
                // The maximum age is one day, or 0 while track info is shown or restored.
                startPlaylistLoad((!showingTrackInfo && !haveTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // Built synchronously on the main thread; onStop never saves this playlist, since
                // it saves only expandable ones.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.storageKey = STORAGE_KEY;
                builder.withTracks(this, R.array.Audio323543_track_files, R.array.Audio323543_track_titles,
                        R.array.Audio323543_track_descriptions, R.array.Audio323543_track_types);
                builder.playlistType = Playlist.PlaylistType.AUTOMATIC;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                // Shown at once, without waiting for any broadcast.
                refreshPlaylistView();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The null check prevents a second registration; onStop sets the field back to null, so
        // the next onStart registers again.
        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
            filter.addAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            // Broadcasts from senders without the permission are not delivered, and the null
            // scheduler makes onReceive run on the main thread.
            registerReceiver(playlistManagerReceiver, filter, AudioApplication.BROADCAST_PERMISSION, null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving it.
        if(playlistExpandable && playlist != null
                && !Audio323543_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if(playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A cancelled task posts no dialog for this destroyed activity.
        if(currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        // Cleared so that no later callback finds an item to show for this instance.
        pendingItem = null;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if(pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);

        // May be null; the key is then restored as null in onCreate.
        bundle.putString("LastBad7Html", lastBadStreamUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the dialog is showing.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                // Copied into the field as well, so the field matches what was just saved.
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The texts are saved even when no dialog is showing, so they are always available after a
        // restore.
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
    }

    /** The only context item is track info (group 6); the item id carries the track index. */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        // Out-of-range indexes and a playlist not yet loaded add no menu item at all.
        if(playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 marks the track info item and the item id carries the row; a long press
                // on row 4, for example, yields id 4, which onContextItemSelected reads back as
                // the position.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // Items of other groups, and id -1, go to the default handling.
        if(position == -1 || item.getGroupId() != 6)
            return super.onContextItemSelected(item);

        if(playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if(audioItem != null) {
                // pendingItem must be set before showDialog(3): onPrepareDialog reads it.
                pendingItem = audioItem;
                showDialog(3);
            }
        }
        // The selection counts as handled even when no item was found for the position.
        return true;
    }

    /** Id 2 is the track info dialog and id 3 the progress dialog shown while info is fetched. */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2: {
                // Managed dialogs are created once per id and then reused, and dialog 2 is never
                // removed, so this view persists; onPrepareDialog refreshes its contents before
                // each showing.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Cleared so that the dialog is not restored after a configuration change.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // A back-press cancel clears the flag the same way as the OK button.
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling while a task runs cancels that task and drops the pending item.
                        if(currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            // Removing the dialog makes the next showDialog(3) create a fresh one
                            // and run onPrepareDialog again.
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog 2 gets the trackInfo* fields and its scroll position. Dialog 3 starts the lookup for
     * pendingItem through the helpers: a live stream not known as bad goes to StreamInfoTask
     * (TrackInfoDialogListener), a known-bad one is shown from the item alone
     * (ShowTrackInfoRunnable), an asset goes to AssetInfoTask and any other file to TrackInfoTask
     * (TrackInfoCallbackImpl); an asset that can't be opened shows a toast (ErrorToastRunnable).
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if(id == 2) {
            // After a configuration change the framework shows dialog 2 again, and this branch
            // restores its text and scroll position from the restored fields.
            if(showingTrackInfo && trackInfoView != null) {
                refreshTrackInfoViews(this);

                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if(scrollView != null) {
                    // Posted so that the scroll is applied after the dialog has been laid out.
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
            return;
        }
        if(id != 3)
            return;

        // Copied into a final local so that the item handed to the helpers stays the same even if
        // pendingItem changes later.
        final AudioItem item = pendingItem;
        // Happens when dialog 3 is restored after the lookup had already finished or been
        // cancelled before the state was saved.
        if(item == null) {
            // Nothing to fetch: the removal is posted rather than done while preparing.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                }
            });
            return;
        }

        if(item.streamInfo.isLive()) {
            // With url "A" and lastBadStreamUrl "A", no fetch is started and the item is shown
            // alone; a null lastBadStreamUrl never matches, so a fetch starts.
            if(item.url != null && !item.url.equals(lastBadStreamUrl)) {
                StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoDialogListener(this, item));
                // Kept so that cancelling dialog 3 or destroying the activity can cancel the
                // running task.
                currentTask = streamTask;
                streamTask.execute(item.url);
            }
            else {
                handler.post(new ShowTrackInfoRunnable(this, item));
            }
        }
        else if(item.isAsset()) {
            String path = item.url;
            // With folder "music" and url "a.mp3" the asset path is "music/a.mp3"; a null or empty
            // folder leaves the url as it is.
            if(playlist != null && playlist.folder != null && playlist.folder.length() > 0)
                path = playlist.folder + "/" + path;
            try {
                // Throws IOException when the asset cannot be opened, which leads to the catch
                // below.
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                AssetInfoTask assetTask = new AssetInfoTask(new TrackInfoCallbackImpl(this, item));
                currentTask = assetTask;
                assetTask.execute(descriptor);
            } catch(IOException ex) {
                ex.printStackTrace();
                // Clearing the task here means a later cancel of dialog 3 finds nothing to cancel.
                stopTrackInfoLoad(this);
                handler.post(new ErrorToastRunnable(this));
            }
        }
        else {
            // Every item that is neither live nor an asset takes this branch, with its url passed
            // to the task as it is.
            TrackInfoTask trackTask = new TrackInfoTask(new TrackInfoCallbackImpl(this, item));
            currentTask = trackTask;
            trackTask.execute(item.url);
        }
    }

    /**
     * Called by the stream-info listener (TrackInfoDialogListener). The lookup is dropped at once,
     * and the dialog work is posted to the handler: the progress dialog (3) is removed and the
     * info dialog (2) shown. The stream section (status, listeners, bitrate) is filled only for a
     * real selection, not for null or FileSelection.empty().
     */
    static void showTrackInfo(final Audio323543 outer, final AudioItem item,
            final FileSelection fileSelection) {
        // Cleared on the calling thread before the post, so a cancel of dialog 3 in the meantime
        // finds no task and does nothing.
        stopTrackInfoLoad(outer);

        outer.handler.post(new Runnable() {
            @Override
            public final void run() {
                // The progress dialog is removed before the info dialog is shown, so the two never
                // appear together.
                outer.removeDialog(3);

                String shoutcast = "";
                outer.trackInfoTitle = item.title;
                if(fileSelection != null && fileSelection != FileSelection.empty()) {
                    String newLine = System.getProperty("line.separator");

                    // A title "Radio X" with a selection name "Morning Show" becomes "Radio X", a
                    // blank line, then "Morning Show"; an empty name keeps the title alone.
                    if(fileSelection.getName().length() > 0)
                        outer.trackInfoTitle = item.title + newLine + newLine + fileSelection.getName();

                    // Any nonzero onlineStatus counts as online; five lines follow: status,
                    // current and unique listeners, peak, maximum and bitrate, each formatted from
                    // its string resource.
                    shoutcast = outer.getString((fileSelection.onlineStatus != 0)
                            ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + newLine + outer.getString(R.string.metadata_current_listeners,
                                    Integer.valueOf(fileSelection.currentListeners),
                                    Integer.valueOf(fileSelection.uniqueListeners))
                            + newLine + outer.getString(R.string.metadata_peak_listeners,
                                    Integer.valueOf(fileSelection.peakListeners))
                            + newLine + outer.getString(R.string.metadata_max_listeners,
                                    Integer.valueOf(fileSelection.maxListeners))
                            + newLine + outer.getString(R.string.metadata_bitrate,
                                    Integer.valueOf(fileSelection.bitrate));
                }

                outer.trackInfoShoutcast = shoutcast;
                // Stream lookups give no artist, album or year; emptying them hides those rows and
                // clears values left from an earlier track.
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
                outer.trackInfoDescription = item.description;
                // Resets the scroll position before showDialog(2), whose onPrepareDialog posts a
                // scroll to trackInfoScrollY, so new info starts at the top.
                resetTrackInfo(outer);
                // Must be set before showDialog(2), because onPrepareDialog refreshes the views
                // only while this flag is true.
                outer.showingTrackInfo = true;

                outer.showDialog(2);
            }
        });
    }

    /** Resets the info dialog's scroll position to the top. */
    static void resetTrackInfo(Audio323543 outer) {
        // The field matters as much as the view: onPrepareDialog applies the field, not the view's
        // current scroll.
        outer.trackInfoScrollY = 0;
        if(outer.trackInfoView != null) {
            View scrollView = outer.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
                scrollView.scrollTo(0, 0);
        }
    }

    /** Drops the finished lookup, so a later cancel of the progress dialog finds no task. */
    static void stopTrackInfoLoad(Audio323543 outer) {
        outer.currentTask = null;
        outer.pendingItem = null;
    }

    /**
     * Puts the trackInfo* fields into the info dialog's views when the dialog is built. An empty
     * title shows track_has_no_title; each other row is hidden with its heading and line when its
     * text is null or empty.
     */
    static void refreshTrackInfoViews(Audio323543 outer) {
        View view = outer.trackInfoView;
        // No view exists before dialog 2 has first been created.
        if(view == null)
            return;

        TextView titleText = (TextView) view.findViewById(R.id.title_text);
        if(titleText != null) {
            // A null or empty title, for example, shows the track_has_no_title string instead of a
            // blank line.
            titleText.setText((outer.trackInfoTitle == null || outer.trackInfoTitle.length() <= 0)
                    ? outer.getString(R.string.track_has_no_title) : outer.trackInfoTitle);
        }

        showTrackInfoRow(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, outer.trackInfoArtist);
        showTrackInfoRow(view, R.id.album_heading, R.id.album_line, R.id.album_text, outer.trackInfoAlbum);
        showTrackInfoRow(view, R.id.year_heading, R.id.year_line, R.id.year_text, outer.trackInfoYear);
        showTrackInfoRow(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                outer.trackInfoShoutcast);
        showTrackInfoRow(view, R.id.description_heading, R.id.description_line, R.id.description_text,
                outer.trackInfoDescription);
    }

    private static void showTrackInfoRow(View view, int headingId, int lineId, int textId, String text) {
        // GONE, unlike INVISIBLE, takes no layout space, so a missing row leaves no gap in the
        // dialog.
        int visibility = (text == null || text.length() <= 0) ? View.GONE : View.VISIBLE;

        View heading = view.findViewById(headingId);
        if(heading != null)
            heading.setVisibility(visibility);
        View line = view.findViewById(lineId);
        if(line != null)
            line.setVisibility(visibility);
        TextView textView = (TextView) view.findViewById(textId);
        if(textView != null) {
            // A hidden text view keeps its old text; only its visibility changes.
            if(visibility == View.VISIBLE)
                textView.setText(text);
            textView.setVisibility(visibility);
        }
    }

    /** expirationPeriod is the maximum age in milliseconds of the saved playlist file. */
    private void startPlaylistLoad(long expirationPeriod) {
        Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, this, Audio323543_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        // Put as a long, in milliseconds.
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", expirationPeriod);
        startService(intent);
    }

    /**
     * The manager is seeded with a playlist that carries only its settings; the track arrays
     * travel as resource ids, and the expanded playlist is saved afterwards.
     */
    private void startPlaylistExpand() {
        // Built with the application context and an explicit component, so the intent reaches only
        // the manager service.
        Intent intent = new Intent(ACTION_PREFIX + "action.EXPAND", null, getApplicationContext(),
                Audio323543_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.storageKey = STORAGE_KEY;
        builder.playlistType = Playlist.PlaylistType.AUTOMATIC;
        builder.ownerClassName = getClass().getName();
        // Set before startService, so the seed playlist is already in place when the service
        // handles the intent.
        Audio323543_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio323543_track_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio323543_track_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio323543_track_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio323543_track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to save the expanded playlist right after it has been built.
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /** The playlist goes to the manager first, because the intent carries only the file name. */
    private void savePlaylist() {
        Intent intent = new Intent(ACTION_PREFIX + "action.SAVE", null, this, Audio323543_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        Audio323543_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The adapter is created once and then only given the new playlist. Rows have no tap action.
     */
    private void refreshPlaylistView() {
        if(recyclerView == null)
            return;

        // The adapter is set only here, so it is either absent or a TrackListAdapter.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if(adapter == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, null, this, playlist,
                    R.layout.audio_list_row_audio323543));
        }
        else {
            adapter.setPlaylist(playlist);
        }
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded playlist is shown, and a
     * playlist that could not be loaded is expanded from the resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED and EXPANDED are handled alike: both mean the manager now holds a ready
            // playlist.
            if((ACTION_PREFIX + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                Playlist loadedPlaylist = Audio323543_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager is ignored, and the current list stays on
                // screen.
                if(loadedPlaylist != null) {
                    // Replacing the field also makes this playlist the one that onStop saves.
                    playlist = loadedPlaylist;
                    refreshPlaylistView();
                }
            }
            else if((ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // Only the expand request is sent from here; when an EXPANDED broadcast arrives
                // later, the branch above shows its result.
                startPlaylistExpand();
            }
        }
    }
}
