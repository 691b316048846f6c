package net.mivorio.dev594165.app805135;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import net.mivorio.dev594165.app805135.Playlist.AdvanceReason;
import net.mivorio.dev594165.app805135.Playlist.PlaylistType;
import net.mivorio.dev594165.app805135.Playlist.RepeatMode;
import net.mivorio.dev594165.app805135.Playlist.ShuffleMode;

/**
 * Acts as the click listener for the control bar buttons and as the TrackListAdapter's track click
 * and track menu listener, so row taps come back into onTrackClick and row long presses into
 * onCreateTrackMenu.
 */
public class Audio323540 extends MivorioActivity
        implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {

    /**
     * Background pass that reconciles each playlist track's cache record with what is on disk and
     * with what the player service is doing, and returns whether any record changed so
     * onPostExecute can redraw the list. It reads all activity state through its activity field,
     * so that field must be set before execute; cacheConnection does this right after the cache
     * service connects.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Assigned by cacheConnection before execute; every read of the playlist and both services
         * inside the task goes through this field.
         */
        Audio323540 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            int count, i;
            AudioItem item;
            CacheItem cacheItem;
            CacheItem.CacheState status;
            String url;

            AudioItem currentItem;
            boolean currentTrackIsSelected;
            boolean currentTrackIsBeingPlayed;
            // Set whenever a cache record is changed, and handed back to onPostExecute, which uses
            // it to decide whether the list adapter is notified at all.
            boolean refresh = false;

            // With no playlist yet or no cache service bound, nothing is checked and the pass
            // returns false, so the list is not redrawn.
            if(activity.playlist != null && activity.audioCacheService != null) {
                // Network state is read once per pass, so a switch between Wi-Fi and mobile data
                // during the loop only shows up on the next sync.
                boolean usingWifi = NetworkUtils.isWifi();
                boolean usingNet = NetworkUtils.isNetworkAvailable();

                // With the player service bound the pass also aligns the PLAYING, STREAMING,
                // PAUSED and STOPPED states with the service; without it only the availability of
                // cached files is checked.
                if(activity.audioService != null) {
                    // The service's current item is only looked up when the service holds this
                    // same playlist; otherwise each track is compared with AudioItem.empty()
                    // instead.
                    currentTrackIsSelected = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    currentItem = (currentTrackIsSelected)
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // isCancelled is checked on every step, so the cancel(true) in onStop ends the
                    // pass between two tracks rather than after the whole list.
                    for(i = 0, count = activity.playlist.size(); (i < count) && !isCancelled(); ++i) {
                        item = activity.playlist.getItem(i);
                        if(item == null)
                            continue;

                        url = item.url;

                        currentTrackIsBeingPlayed = item.isSameAs(currentItem);

                        // Only tracks that already have a cache record are checked for
                        // availability and download state here; the playing-state update further
                        // down runs for every track, cached or not.
                        if(activity.audioCacheService.hasItem(url)) {
                            cacheItem = activity.audioCacheService.getItem(url);

                            // Mark the cached file as unavailable when it can't be confirmed on disk
                            if(cacheItem.available && (!usingWifi || activity.audioCacheService == null
                                    || url == null || url.length() <= 0
                                    || !new File(activity.audioCacheService.getPath(url)).exists())) {
                                // The availability rule also needs Wi-Fi, so for example an
                                // available track seen on mobile data is marked unavailable even
                                // when its file still exists.
                                activity.audioCacheService.setAvailable(url, false);
                                refresh = true;
                            }

                            // Check for queued downloads and start them if we're online
                            status = cacheItem.state;
                            // Queued downloads start only when some network is available and the
                            // track is cacheable and not a live stream; the two false arguments
                            // match those of a plain download from the context menu.
                            if(usingNet && status == CacheItem.CacheState.QUEUED) {
                                if(item.isCacheable() && !item.streamInfo.isLive())
                                    activity.audioCacheService.download(item.url, false,
                                            false);
                            }
                            else if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!currentTrackIsSelected || !currentTrackIsBeingPlayed)) {
                                // A record still marked PLAYING or STREAMING is set to STOPPED
                                // when the service is on another playlist or on another track of
                                // this one, so only one row can show as playing.
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                refresh = true;
                            }
                        }

                        // The track the service is on takes its state from the service: STREAMING
                        // or PLAYING while playing, PAUSED while paused; any other service state
                        // leaves the record as it was.
                        if(currentTrackIsSelected && currentTrackIsBeingPlayed) {
                            if(activity.audioService.isPlaying()) {
                                activity.audioCacheService.setStatus(url,
                                        (activity.audioService.isStreaming())
                                                ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                // refresh is set on every pass while the track plays, so the list
                                // redraws on each sync even when the stored state did not change.
                                refresh = true;
                            }
                            else if(activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                refresh = true;
                            }
                        }
                    }
                }
                else {
                    // Without the player service only availability is checked, with the same
                    // Wi-Fi, empty url and missing file rule as the loop above.
                    for(i = 0, count = activity.playlist.size(); (i < count) && !isCancelled(); ++i) {
                        item = activity.playlist.getItem(i);
                        if(item == null)
                            continue;

                        url = item.url;

                        if(activity.audioCacheService.hasItem(url)
                                && activity.audioCacheService.getItem(url).available && (!usingWifi
                                || activity.audioCacheService == null || url == null
                                || url.length() <= 0
                                || !new File(activity.audioCacheService.getPath(url)).exists())) {
                            // Set the cached file as not being available since it isn't
                            activity.audioCacheService.setAvailable(url, false);
                            refresh = true;
                        }
                    }
                }
            }

            // The boxed result is unboxed by onPostExecute, which assumes it is never null.
            return new Boolean(refresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean refresh = (Boolean) object;

            // The list is redrawn only when the pass changed something and was not cancelled;
            // onPostExecute runs on the main thread, which is where the adapter may be notified.
            if(!isCancelled() && refresh.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private static boolean enabledByDefault = true;

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached under the material key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Resolved in onCreate from ColorUtils.getDefaultColor while it is still -1, and then used in
     * the share text fallback.
     */
    int defaultColor = -1;

    /**
     * These three codes serve as the permission request codes and as the type kept in
     * pendingWriteRequest, so onRequestPermissionsResult and onActivityResult can tell which sound
     * to set.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Remembered while a rationale dialog, the permission prompt or the system settings screen is
     * open; -1 in either means no request is pending, and the dialog, permission and settings
     * results reset both once a request is served or dropped.
     */
    private int pendingWriteRequest = -1;
    private int pendingWritePosition = -1;
    /**
     * Read from PodcastPreferences on every start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, so a new message replaces the text of the toast already on screen
     * instead of queuing another one.
     */
    private Toast toast = null;
    /**
     * Last text given to setTrackTitle; it is saved in the instance state and compared with the
     * no_track string to decide whether a stop blanks the title.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Tints for the play controls and the shuffle and repeat indicators; applyToolbarColors
     * replaces both from the toolbar theme or from the toolbar swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Set when playerConnection connects and cleared in onDestroy; most callers check it for null
     * before sending intents or reading state.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * serviceBinding keeps onStart from binding a second time while a bind is still waiting for
     * its callback; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which sound and share items the track context menu adds, and whether a
     * selection of those items does anything.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar.
     */
    private boolean shareMenuEnabled = true;
    private AudioCacheService audioCacheService;
    /**
     * Set by cacheConnection; onStart binds the cache service again only while this is false.
     */
    private boolean cacheServiceBound;
    /**
     * A new task is started on each cache service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll position.
     */
    View trackInfoView;
    /**
     * Scroll offset of the track info text, saved across recreation and restored by a posted
     * scrollTo once the dialog has been laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;    // Title to show in track info dialog
    String trackInfoAlbum;    // Album to show in track info dialog
    String trackInfoArtist;    // Artist to show in track info dialog
    String trackInfoYear;        // Year to show in track info dialog
    String trackInfoShoutcast;// Shoutcast info to show in track info dialog
    String trackInfoDescription;// Description to show in track info dialog
    boolean showingTrackInfo;    // Set true when showing track info dialog
    AudioItem pendingItem;        // Set when dialog is being shown but we don't have the track info yet
    InfoTask currentTask;        // Set while a track info task is running
    /**
     * Written from the stream info listener; isNewTrackUrl compares against it, so a url that
     * failed once opens the dialog without a second lookup.
     */
    volatile String lastBadStreamUrl;    // The last live url whose stream info could not be read
    private boolean playlistExpandable;    // If true, the playlist for this activity can be expanded and needs to be saved/loaded
    private boolean resumePending;        // When set, the first track is started once the service and playlist are ready
    private boolean retainingInstance;    // Used to retain whether we're in the middle of a configuration change
    /**
     * Set in onCreate before any playlist is shown; playTrackAt, the receivers and the skip
     * buttons read its adapter without checking the view itself for null.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Found in onCreateOptionsMenu only when the refresh action is kept; updateRefreshMenuItem
     * expands its action view and stopRefreshAnimation collapses it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh started before the options menu existed, so onCreateOptionsMenu expands
     * the refresh item once it finds it; saved in the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; onCreate sets it for an expandable
     * playlist, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * The list this screen shows; it can be a separate object from the service's playlist even
     * when isSameAs holds, and playerConnection adopts the service's object when the two match.
     */
    private Playlist playlist;
    private BackgroundTask pendingLoadTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Flips on each blinkTask run, so the current time is shown and hidden on alternate ticks.
     */
    private boolean blinkVisible = false;

    /**
     * Main-thread handler; background info listeners post through it so dialogs are only touched
     * on the main thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    /**
     * On connect either adopts the service's playlist when it equals this screen's, or hands this
     * playlist to an empty service, both times with auto start off and startIndex at 0 so binding
     * alone starts nothing.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // bindSeekBar runs at once so the controls reflect a track the service was already
            // playing before this screen started.
            bindSeekBar();

            // A service already paused on connect gets the same blinking time that a Paused
            // broadcast would start.
            if(audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if(blinkTask != null)
                    blinkTask.start();
            }

            if(playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one receives this screen's list; a
                // non-empty list that differs from this one is left as it is.
                if(currentPlaylist != null && currentPlaylist.size() != 0) {
                    // When the service already holds an equal playlist, its object replaces this
                    // screen's one, so both share the same current index and modes, and the
                    // adapter is switched to it as well.
                    if(playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(currentPlaylist);
                    }
                }
                else {
                    // Load this playlist into the service and make sure it doesn't play
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // A pending resume plays the first track once the service is bound, then clears
                // the flag so refreshPlaylistView does not play it a second time.
                if(resumePending) {
                    playTrackAt(0);

                    resumePending = false;
                }
            }

            // The indicators are redrawn from the stored settings, since getShuffleModeSetting and
            // getRepeatModeSetting read the preferences before the playlist or the service.
            updateShuffleIndicator(getShuffleModeSetting());
            updateRepeatIndicator(getRepeatModeSetting());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Each connection loads the cache file and starts a fresh CacheSyncTask, so the cache records
     * are checked against disk every time the screen starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The cache is loaded before the sync task starts, since that task reads its records
            // through hasItem and getItem.
            audioCacheService.loadCache("Audio323540_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio323540.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingLoadTask = null;
        }
    };

    /**
     * Toggles the current time view while paused; it is started on connect, on a Paused broadcast
     * or when a loaded list finds the service paused, and stopped on Preparing, Stopped, Playing
     * and in onDestroy.
     */
    private RepeatingTask blinkTask = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and current time once per second; it reposts itself only while the
     * service reports playing, so a pause or stop ends the chain after one more tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 from the service is still handed to the seek bar, while the
                // time label shows 0:00.
                if(position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if(audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
            }
        }
    };

    /**
     * Builds the text passed into the listening_to string: the title, then whichever of artist,
     * album and year exist in parentheses, then the url when the item has a link. For example
     * title T, artist A and year Y gives T (A, Y); with no title the url alone is used, and with
     * neither the argument is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";

        if(audioItem != null) {
            text = audioItem.title;
            if(text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // The parentheses are added only when at least one of the three parts is present,
                // and a comma goes only between parts that are present, so album M alone gives T
                // (M).
                if(haveArtist || haveAlbum || haveYear) {
                    text += " (";
                    if(haveArtist) {
                        text += artist;
                        if(haveAlbum)
                            text += ", " + album;
                        if(haveYear)
                            text += ", " + year;
                    }
                    else if(haveAlbum) {
                        text += album;
                        if(haveYear)
                            text += ", " + year;
                    }
                    else if(haveYear)
                        text += year;

                    text += ")";
                }

                // The url follows the title and details after a single space, for example T (A)
                // followed by the item's url.
                if(audioItem.hasLink()) {
                    if(text.length() > 0)
                        text += " ";
                    text += audioItem.url;
                }
            }
            else {
                // Without a title, the url alone is used, or nothing when the url is empty too.
                text = "";
                if(audioItem.url != null && audioItem.url.length() > 0)
                    text = audioItem.url;
            }
        }

        // Every branch goes through the listening_to format string with text as its argument.
        return getString(R.string.listening_to, text);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio323540_activity_title);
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

    /**
     * Asks Audio323540_PlaylistManager to load the saved playlist file; expirationPeriod is sent
     * as the maximum age in milliseconds, and onCreate passes 0 when track info is being restored
     * and a day otherwise. PlaylistManagerReceiver handles the load broadcasts that follow.
     */
    private void startPlaylistLoad(long expirationPeriod) {
        Intent intent = new Intent("net.mivorio.dev594165.app805135.Audio323540.PlaylistManager.action.LOAD", null, this,
                Audio323540_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.FILENAME", "Audio323540_playlist.json");
        intent.putExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationPeriod);

        startService(intent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener runs when the dialog is cancelled instead of answered.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Stores type and position first, so the permission callback and the settings result can
     * resume the same request. With storage write permission granted the sound is set at once;
     * otherwise the system prompt is shown directly, or after a rationale dialog when the platform
     * says one is due. type is also the permission request code.
     */
    private void checkWritePermissionAndSet(int type, int position) {
        pendingWriteRequest = type;
        pendingWritePosition = position;

        if(ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Without a rationale due the request goes straight to the system, and its result
            // lands in onRequestPermissionsResult with type as the request code.
            if(!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{permission.WRITE_EXTERNAL_STORAGE},
                        type);
                return;
            }

            // The rationale dialog comes first; OK repeats the request with the stored code, while
            // Cancel or dismissing the dialog drops it.
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Any other button is handled like the negative one and drops the
                            // pending request.
                            switch(which) {
                                default:
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingWriteRequest = -1;
                                    pendingWritePosition = -1;
                                    return;

                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio323540.this,
                                        new String[]{permission.WRITE_EXTERNAL_STORAGE},
                                        pendingWriteRequest);
                                    return;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingWriteRequest = -1;
                            pendingWritePosition = -1;
                        }
                    });

            return;
        }

        // Only the three known types set a sound; any other type falls through and just clears the
        // pending request.
        switch(type) {
            case PERMISSION_REQUEST_RINGTONE:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_REQUEST_NOTIFICATION:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_REQUEST_ALARM:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        // The request was served here, so nothing is left pending.
        pendingWriteRequest = -1;
        pendingWritePosition = -1;
    }

    /**
     * True for a non-null url other than the one whose stream info last failed, so a known bad
     * live url skips the lookup and null never starts one.
     */
    private boolean isNewTrackUrl(String url) {
        return (url != null && !url.equals(lastBadStreamUrl));
    }

    /**
     * Called from the info task listeners and the asset error path; the work is posted to the main
     * thread, where the progress dialog (id 3) is removed and the info dialog (id 2) is shown. A
     * null or empty fileSelection gives a title-only dialog, while a real one adds the stream name
     * under the title and lines of listener and bitrate figures.
     */
    private void showTrackInfoDelayed(final AudioItem item, final FileSelection fileSelection) {
        // Clearing the task and pending item first means a later onPrepareDialog for id 3 finds
        // nothing pending and only removes the progress dialog.
        currentTask = null;
        pendingItem = null;

        if(handler != null) {

            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog rather than a dismissal, so the next showDialog for id 3 goes
                    // through onCreateDialog and gets a fresh progress dialog.
                    removeDialog(3);

                    String streamInfoText;
                    String newLine;

                    // The empty check compares identity with the object FileSelection.empty()
                    // returns, so only that object counts as empty.
                    if(fileSelection != null && fileSelection != FileSelection.empty()) {
                        newLine = System.getProperty("line.separator");

                        // The stream name goes under the track title after a blank line; an empty
                        // name leaves the title alone.
                        if(fileSelection.getName().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + fileSelection.getName();
                        else
                            trackInfoTitle = item.title;

                        // Any nonzero onlineStatus counts as online.
                        streamInfoText = getString((fileSelection.onlineStatus != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);

                        streamInfoText += newLine;
                        // Each further figure goes on its own line, so the block reads status,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, in that order.
                        streamInfoText += getString(R.string.metadata_current_listeners,
                                Integer.valueOf(fileSelection.currentListeners),
                                Integer.valueOf(fileSelection.uniqueListeners));

                        streamInfoText += newLine;
                        streamInfoText += getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(fileSelection.peakListeners));

                        streamInfoText += newLine;
                        streamInfoText += getString(R.string.metadata_max_listeners,
                                Integer.valueOf(fileSelection.maxListeners));

                        streamInfoText += newLine;
                        streamInfoText += getString(R.string.metadata_bitrate,
                                Integer.valueOf(fileSelection.bitrate));
                    }
                    else {
                        trackInfoTitle = item.title;
                        streamInfoText = "";
                    }

                    // This path never fills artist, album or year, so they are cleared and
                    // onPrepareDialog hides their rows.
                    trackInfoShoutcast = streamInfoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly shown dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be set before showDialog, because onPrepareDialog
                    // fills the view only while it is true.
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewTrackUrl(item.url);
                }
            });
        }
    }

    /**
     * Hands newPlaylist to the service after carrying over the service's current track and player
     * state. When the service's list is not this screen's list but equals newPlaylist, the index
     * is taken from the service's list, or found by looking up the service's current item by
     * object and then by url. A service list that is neither returns early and nothing is handed
     * over.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if(audioPlaylist != null) {
                Playlist.ensureInitialized();
                if(!audioPlaylist.isSamePlaylist(playlist)) {
                    if(!audioPlaylist.isSameAs(newPlaylist))
                        return;

                    // The service list's own index is kept when its item matches what the service
                    // is playing, for example index 4 holding the playing item stays 4; -1 or a
                    // mismatch leads to the lookups below.
                    int index = audioPlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.isSameItem(audioPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if(currentAudioItem != null) {
                            index = newPlaylist.indexOf(currentAudioItem);
                            // Falls back to matching by url when the item itself is not found in
                            // newPlaylist.
                            if(index == -1)
                                index = newPlaylist.indexOf(currentAudioItem.url);
                        }
                        else
                            index = -1;
                    }

                    // An index that is still -1 or out of range leaves newPlaylist's current index
                    // as it was.
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The player state is copied even when no index search ran, that is when the
                // service already holds this screen's list.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            // startIndex is reset to 0 after every handoff, as in the other places that give the
            // service a playlist.
            audioService.startIndex = 0;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the one checkSettingsPermissionAndSet passes when it opens the
        // write-settings screen.
        switch(requestCode) {
            default:
                break;

            case 50: /* ACTION_MANAGE_WRITE_SETTINGS: */
                // On return, a granted write-settings right continues to the storage permission
                // step with the stored request, and a refused one drops it; resultCode is not
                // read, since canWriteSettings asks the system directly.
                if(canWriteSettings()) {
                    if(pendingWriteRequest != -1 && pendingWritePosition != -1)
                        checkWritePermissionAndSet(pendingWriteRequest, pendingWritePosition);
                }
                else {
                    pendingWriteRequest = -1;
                    pendingWritePosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control bar buttons; play, pause and stop go to the service as intents, while
     * previous and next only move this list's selection when the service is on another playlist.
     */
    @Override
    public void onClick(View v) {
        int id;
        Intent intent;
        RecyclerView.Adapter adapter;

        if(v == null)
            return;

        id = v.getId();
        if(id == R.id.play) {
            // Play the current selected track
            if(audioService != null) {
                // Play hands this list to the service first, so pressing it switches the service
                // to this screen's playlist even if another one was playing.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                // The track index is the list's current index, or 0 when no playlist is loaded;
                // PLAYER_TYPE is always 0 here.
                intent.putExtra("net.mivorio.dev594165.app805135.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev594165.app805135.extra.PLAYER_TYPE", 0);
                startService(intent);

                buildEventName();
                getActivityTitleForAnalytics();
            }

        }
        else if(id == R.id.pause) {
            // Pause the current playing track
            if(audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }

        }
        else if(id == R.id.stop) {
            // Stop the current playing track
            if(audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }

        }
        else if(id == R.id.prev) {
            // Skip to the previous track
            if(isPlayingThisPlaylist()) {
                // The service moves to the previous track itself only when it is playing this
                // list.
                intent = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            else if(playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else {
                // Otherwise only the selection moves, and the list is redrawn to show it; nothing
                // starts playing.
                playlist.previous();

                adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }

        }
        else if(id == R.id.next) {
            // Skip to the next track
            if(isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            else if(playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else {
                // Next moves the selection with AdvanceReason.MANUAL and redraws, again without
                // starting playback.
                playlist.advance(AdvanceReason.MANUAL);

                adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }

        }
        else if(id == R.id.indicator_shuffle) {
            // Turn shuffle on or off
            if(getShuffleModeSetting() == ShuffleMode.SEQUENTIAL)
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

        }
        else if(id == R.id.indicator_repeat) {
            // Cycle through repeat off, one track and all tracks
            RepeatMode repeatMode = getRepeatModeSetting();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch(repeatMode) {
                case OFF:
                    // Turn repeat one on
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    // Turn repeat all on
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    // Turn repeat off
                    setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /* Context menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share,
     * 6 track info, 11 download and play, 12 download, 13 cancel download, 14/15 play track,
     * 16 pause, 17 stop, 18 reset playback position, 19 delete downloaded track. */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position;
        Intent shareIntent = null;
        RecyclerView.Adapter adapter;
        AudioItem audioItem;
        Intent intent;

        // The item id carries the track position, since onCreateTrackMenu adds each item with the
        // row index as its id; -1 goes to the superclass.
        position = item.getItemId();
        if(position == -1)
            return super.onContextItemSelected(item);

        switch(item.getGroupId()) {
            // Ringtone, notification and alarm first make sure system settings can be written,
            // offering the settings screen when not, and then go through the storage permission
            // step. A ringtone selection when ringtones are not allowed is still reported as
            // handled and does nothing.
            case 1:
                if(!ringtoneAllowed)
                    break;

                if(canWriteSettings())
                    checkWritePermissionAndSet(PERMISSION_REQUEST_RINGTONE, position);
                else
                    checkSettingsPermissionAndSet(PERMISSION_REQUEST_RINGTONE, position);
                return true;

            case 2:
                if(!notificationAllowed)
                    return true;

                if(canWriteSettings())
                    checkWritePermissionAndSet(PERMISSION_REQUEST_NOTIFICATION, position);
                else
                    checkSettingsPermissionAndSet(PERMISSION_REQUEST_NOTIFICATION, position);
                return true;

            case 3:
                if(alarmAllowed) {
                    if(canWriteSettings())
                        checkWritePermissionAndSet(PERMISSION_REQUEST_ALARM, position);
                    else
                        checkSettingsPermissionAndSet(PERMISSION_REQUEST_ALARM, position);
                    return true;
                }
                break;

            case 4:
                // Sharing sends the text from buildNowPlayingText as a plain ACTION_SEND; a
                // missing item or playlist shows a toast instead, and the selection still counts
                // as handled.
                if(shareAllowed) {
                    if(playlist != null) {
                        audioItem = playlist.getItem(position);
                        if(audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        ColorUtils.getColor(this, defaultColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            // Track info stores the item as pendingItem and shows the progress dialog;
            // onPrepareDialog for id 3 starts the lookup, which ends by replacing it with the info
            // dialog.
            case 6:
                if(playlist != null) {
                    audioItem = playlist.getItem(position);
                    if(audioItem != null) {
                        audioItem.streamInfo.isLive();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }

                return true;

            // Download and play: with the cache service bound the download is requested directly
            // with autoplay, otherwise through a DOWNLOAD intent with AUTOPLAY set, and
            // AudioCacheServiceReceiver plays the track when the broadcast carries AUTOPLAY. Live
            // streams and items that are not cacheable are ignored.
            case 11:
                if(playlist != null) {
                    audioItem = playlist.getItem(position);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.streamInfo.isLive()) {
                        if(audioCacheService != null) {
                            audioCacheService.download(audioItem.url, false, true);
                        }
                        else {
                            intent = new Intent("net.mivorio.dev594165.app805135.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev594165.app805135.extra.FROM_URI", audioItem.url);
                            intent.putExtra("net.mivorio.dev594165.app805135.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                return true;

            // Same as download and play, but without autoplay, so the track is only stored.
            case 12:
                if(playlist != null) {
                    audioItem = playlist.getItem(position);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.streamInfo.isLive()) {
                        if(audioCacheService != null) {
                            audioCacheService.download(audioItem.url, false, false);
                        }
                        else {
                            intent = new Intent("net.mivorio.dev594165.app805135.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev594165.app805135.extra.FROM_URI", audioItem.url);
                            intent.putExtra("net.mivorio.dev594165.app805135.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                return true;

            // Cancelling needs the bound cache service; unlike download and delete there is no
            // intent path when it is not bound.
            case 13:
                if(playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(position);
                    if(audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }

                return true;

            // Both play groups start the row's track through playTrackAt, which also hands this
            // list to the service.
            case 14:
            case 15:
                playTrackAt(position);

                buildEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                if(audioService != null && playlist != null) {
                    Playlist playingList = audioService.getPlaylist();

                    // Pause and stop act only when the service is playing this list and the
                    // position is the current track.
                    if(playlist.isSameAs(playingList) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);

                        return true;
                    }
                }
                // A position that is not the playing track falls through here and the selection is
                // still reported as handled.
                break;

            case 17:
                if(audioService != null && playlist != null) {
                    Playlist playingList = audioService.getPlaylist();

                    if(playlist.isSameAs(playingList) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            // Reset position: the playing track is sought to 0 and its stored cache progress
            // zeroed; any other track only has its cache progress zeroed, which needs the cache
            // service. The list is redrawn in either case.
            case 18:
                if(audioService != null && playlist != null) {
                    boolean wasPlaying = false;
                    Playlist playingList = audioService.getPlaylist();
                    if(playlist.isSameAs(playingList) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if(audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUrl(position), 0);

                        wasPlaying = true;
                    }
                    else if(audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(position), 0);
                        wasPlaying = true;
                    }

                    if(wasPlaying) {
                        adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Delete removes the cached file through the bound service, or through a DELETE intent
            // when it is not bound.
            case 19:
                if(playlist != null) {
                    audioItem = playlist.getItem(position);
                    if(audioItem != null) {
                        if(audioCacheService != null)
                            audioCacheService.deleteItem(audioItem.url);
                        else {
                            intent = new Intent("net.mivorio.dev594165.app805135.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev594165.app805135.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }

                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Groups that broke out of the switch are still reported as handled, so the superclass
        // only sees ids of -1 and unknown groups.
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Builds the controls and list, restores the track info and menu state from a saved
        // bundle, then chooses how the playlist is obtained: from a load already under way, by
        // loading or expanding in the background, or straight from resource arrays.
        boolean haveTrackInfo;
        Playlist.Builder builder;

        super.onCreate(bundle);

        setToolbarTitle(R.string.Audio323540_activity_title);

        // The control bar is inflated into its stub, and the stub is hidden when inflation yields
        // nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout file.
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Each button is looked up only when not already cached and gets this activity as its
        // click listener; a button missing from the layout is skipped.
        if(playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);

        if(pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if(button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if(button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if(button != null)
            button.setOnClickListener(this);

        // recyclerView is used without a null check from here on, so the audio_main layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks a colour not yet resolved, so the default is looked up once per instance.
        if (defaultColor == -1)
            defaultColor = ColorUtils.getDefaultColor(this);

        // A saved state restores the track info fields, the status title and the refresh menu
        // flags; haveTrackInfo becomes true when the info dialog was showing or a lookup was still
        // running.
        if(bundle != null) {
            haveTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = haveTrackInfo;
            // Read under the same key that onSaveInstanceState writes.
            lastBadStreamUrl = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
                haveTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");

            if(statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            haveTrackInfo = false;
        }

        // Cleared on every create; playerConnection and refreshPlaylistView play the first track
        // only while it is set.
        resumePending = false;

        // When the playlist manager is not already loading, the list is either loaded in the
        // background or built right here; when it is loading, the result arrives later through the
        // receiver registered in onStart.
        if(!Audio323540_PlaylistManager.isLoading(this)) {
            // An expandable playlist is loaded in the background and shown once the
            // playlist manager broadcasts that it is ready.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio323540_track_types,
                    R.array.Audio323540_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // The age limit is a day on a fresh start and 0 when track info is being restored,
                // for example after a rotation with the info dialog open.
                startPlaylistLoad((!showingTrackInfo && !haveTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // Load the fixed playlist from resource files
                builder = new Playlist.Builder(this);
                // The same storageKey, playlist type, modes and owner name are set in
                // startPlaylistExpand.
                builder.storageKey = "Audio323540/playlist_805135_594165_323540";

                builder.withTracks(this, R.array.Audio323540_track_files,
                        R.array.Audio323540_track_titles, R.array.Audio323540_track_descriptions,
                        R.array.Audio323540_track_types);
                builder.playlistType = PlaylistType.AUTOMATIC;
                // Shuffle and repeat come from the stored settings, so the list starts in the
                // modes last chosen on this screen.
                builder.shuffleMode = getShuffleModeSetting();
                builder.repeatMode = getRepeatModeSetting();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();

                // Creates or updates the adapter and scrolls back to the saved row.
                refreshPlaylistView();
            }
        }
        else {
            // Without a saved state, check whether the playlist being loaded is expandable
            if(bundle == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio323540_track_types,
                        R.array.Audio323540_track_files);
            // If an expansion is under way the refresh item should expand, but the menu does not
            // exist yet, so this only sets progressWhenReady for onCreateOptionsMenu.
            if(Audio323540_PlaylistManager.isExpanding(this))
                updateRefreshMenuItem();
        }

        // The hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayoutChild = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayoutChild);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            rotation = display.getRotation();

        // -1 asks applyToolbarColors to take the accent from the toolbar theme;
        // onToolbarSwatchReady calls it again later with the swatch colour.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        View view;
        AlertDialog.Builder alertBuilder;
        ProgressDialog progressDialog;

        // Id 2 is the track info dialog and id 3 the progress dialog shown while info is fetched;
        // each is created once per removal and filled in onPrepareDialog.
        switch(id) {
            default:
                return super.onCreateDialog(id);

            case 2: {
                view = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The inflated view is kept so onPrepareDialog can fill it; it is replaced
                // whenever the dialog is created again.
                trackInfoView = view;

                alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setView(view);
                alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing with OK or by cancelling clears showingTrackInfo, so the saved
                        // state records the dialog as closed and a later prepare leaves the view
                        // unfilled.
                        showingTrackInfo = false;
                    }
                });
                alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                return alertBuilder.create();
            }

            case 3: {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running info task and drops the
                        // pending item, so its result never opens the info dialog.
                        if(currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;

                            Audio323540.this.removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share action is shown always when sharing is enabled and removed otherwise; the
        // refresh action exists only when needRefreshAction is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // A refresh that started before the menu existed is replayed here through
        // updateRefreshMenuItem.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressWhenReady)
                updateRefreshMenuItem();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayoutChild = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayoutChild);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // An info task still running is cancelled so it does not report back to a finished
        // activity.
        if(currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        // The blink reposts itself until stopped, and would keep this activity alive.
        if(blinkTask != null)
            blinkTask.stop();

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        String nowPlaying;
        boolean handled = false;
        int id = item.getItemId();

        switch(id) {

            // This screen has no current track to scroll to, so the item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position and current track are saved before expanding, and
                // refreshPlaylistView scrolls back to that row when the expanded list arrives.
                savePlaylistPosition();
                // Expand the playlist again; the receiver picks up the result
                startPlaylistExpand();

                buildEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.share:
                nowPlaying = "";
                // While the service has a prepared track its title and link are shared, leaving
                // out a title equal to the no_track text; otherwise this list's current item is
                // described through buildNowPlayingText.
                if(audioService != null && audioService.isPrepared()) {
                    String title = audioService.getTitle();
                    if(title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, title);

                    AudioItem playingItem = audioService.getCurrentItem();
                    if(playingItem != null && playingItem.hasLink()) {
                        if(nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += playingItem.url;
                    }
                }
                else {
                    if(playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(currentItem);
                    }
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            ColorUtils.getColor(this, defaultColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;

            // Shuffle mode
            case R.id.shuffle_mode_on:
                // Shuffle choices from the menu leave handled false, so the superclass also
                // receives them.
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat mode
            case R.id.repeat_mode_off:
                // Repeat choices are applied only when a playlist exists; otherwise the superclass
                // handles the item.
                if(playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Stop is sent even when the service is playing another playlist.
            case R.id.stop:
                if(audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
        }

        if(!handled)
            return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and track are saved on every pause, so refreshPlaylistView can
        // scroll back to the same row later.
        savePlaylistPosition();
        // A configuration change sets retainingInstance again in
        // onRetainCustomNonConfigurationInstance, which runs after onPause.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView titleText, artistText;
        ScrollView scrollView;
        View shoutcastHeading, shoutcastLine, descriptionHeading, descriptionLine;
        AudioItem requestedItem;
        TextView albumText, yearText, shoutcastText, descriptionText;
        View artistHeading, artistLine, albumHeading, albumLine, yearHeading, yearLine;

        super.onPrepareDialog(id, dialog);

        // Id 2 fills the info view from the trackInfo fields; id 3 starts the lookup for
        // pendingItem, which ends in showTrackInfoDelayed swapping the dialogs.
        switch(id) {
            default:
                return;

            case 2: {
                // The view is filled only while showingTrackInfo is set, so a dialog reopened
                // after OK or cancel keeps its old contents.
                if(showingTrackInfo && trackInfoView != null) {
                    titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if(titleText != null) {
                        // A null or empty title shows the track_has_no_title text.
                        String titleString = (trackInfoTitle == null || trackInfoTitle.length() <= 0) ?
                                getString(R.string.track_has_no_title) : trackInfoTitle;
                        titleText.setText(titleString);
                    }

                    artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    artistLine = trackInfoView.findViewById(R.id.artist_line);
                    artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream and description each hide their heading, divider
                    // and text when empty and show them otherwise; for example the stream section
                    // appears only when the item had stream figures.
                    if(trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if(artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if(artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if(artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    else {
                        if(artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if(artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if(artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }

                    albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    albumLine = trackInfoView.findViewById(R.id.album_line);
                    albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if(albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if(albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if(albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    else {
                        if(albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if(albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if(albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }

                    yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    yearLine = trackInfoView.findViewById(R.id.year_line);
                    yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if(yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if(yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if(yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    else {
                        if(yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if(yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if(yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }

                    shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if(shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if(shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if(shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    else {
                        if(shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if(shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if(shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if(descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if(descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if(descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                    else {
                        if(descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if(descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if(descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            scrollView = (ScrollView) trackInfoView.
                                    findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                // The scroll is posted so it runs after the text has been laid out
                                // and the view has a height to scroll within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                return;
            }

            case 3: {
                // Without a pending item there is nothing to fetch, and the progress dialog is
                // removed through a posted call that runs after showDialog has returned.
                requestedItem = pendingItem;
                if(requestedItem == null) {
                    if(handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }

                // Live streams fetch stream figures unless their url failed last time; a failed
                // result is remembered in lastBadStreamUrl and the dialog still opens with the
                // title only.
                if(requestedItem.streamInfo.isLive()) {
                    if(isNewTrackUrl(requestedItem.url)) {
                        pendingItem = requestedItem;

                        InfoListener streamListener = new InfoListener() {
                            @Override
                            public final void completed(FileSelection selection) {
                                if(selection == null)
                                    lastBadStreamUrl = requestedItem.url;
                                showTrackInfoDelayed(requestedItem, selection);
                            }

                            @Override
                            public final void onCancelled() {
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(streamListener);
                        currentTask = task;
                        task.execute(new String[]{requestedItem.url});
                        return;
                    }

                    // Show Track Info dialog with existing page.
                    showTrackInfoDelayed(requestedItem, FileSelection.empty());

                    return;
                }

                // Other items fetch metadata: assets through an AssetFileDescriptor, anything else
                // by url through TrackInfoTask.
                pendingItem = requestedItem;

                InfoListener listener = new InfoListener() {
                    @Override
                    public final void completed(FileSelection selection) {
                        showTrackInfoDelayed(requestedItem, selection);
                    }

                    @Override
                    public final void onCancelled() {
                    }
                };

                if(requestedItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    currentTask = assetTask;
                    try {
                        String fileUri = requestedItem.url;

                        // Assets sit under the playlist's folder when it has one, so folder f and
                        // url a.mp3 give f/a.mp3.
                        String folderName = playlist.folder;
                        if(folderName != null && !"".equals(folderName))
                            fileUri = folderName + "/" + fileUri;

                        AssetFileDescriptor descriptor = this.getAssets().openFd(fileUri);
                        assetTask.execute(new AssetFileDescriptor[]{descriptor});
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfoDelayed(requestedItem, null);
                                }
                            });
                        }
                    }
                } else {
                    TrackInfoTask metaTask = new TrackInfoTask(listener);
                    currentTask = metaTask;
                    metaTask.execute(new String[]{requestedItem.url});
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu shuffleMenu, repeatMenu;
        RepeatMode mode;
        int itemId;

        int checkItemId;
        MenuItem currentItem;

        // Checks the submenu items that match the stored shuffle and repeat settings each time the
        // menu opens; a repeat mode other than ONE_TRACK or ALL_TRACKS checks the off item.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if(menuItem != null) {
            shuffleMenu = menuItem.getSubMenu();
            if(shuffleMenu != null) {
                checkItemId = (getShuffleModeSetting() == ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                currentItem = shuffleMenu.findItem(checkItemId);
                if(currentItem != null)
                    currentItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if(menuItem != null) {
            repeatMenu = menuItem.getSubMenu();
            if(repeatMenu != null) {
                mode = getRepeatModeSetting();
                itemId = R.id.repeat_mode_off;
                switch(mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                currentItem = repeatMenu.findItem(itemId);
                if(currentItem != null)
                    currentItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Uses the position stored in pendingWritePosition. An empty grantResults, as after an
     * interrupted request, or a denial sets nothing. The pending values are cleared for every
     * request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // The request codes are the PERMISSION_REQUEST values that checkWritePermissionAndSet
        // passes to the system.
        switch(requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingWritePosition, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_REQUEST_NOTIFICATION:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingWritePosition, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_REQUEST_ALARM:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingWritePosition, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingWriteRequest = -1;
        pendingWritePosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        PlaylistStatus status;

        // On return to a stopped screen an expandable list is refreshed: a list whose status is
        // EXPANDED is expanded again, and one that is only SAVED is reloaded with a day's age
        // limit; other statuses do nothing.
        if(playlistExpandable) {
            AdManager.resume();

            status = Audio323540_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if(status == PlaylistStatus.SAVED)
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // pendingItem is saved so onPrepareDialog can restart the lookup for it after recreation.
        if(this.pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);

        bundle.putString("LastBad7Html", this.lastBadStreamUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // nothing is written under that key.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The player service is bound once; serviceBinding prevents a second bind before the
        // connection callback arrives, and the START intent carries PLAYER_TYPE 0.
        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev594165.app805135.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev594165.app805135.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it is not bound yet, and each connection reloads the
        // cache and starts a new sync task.
        if(!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when absent, and onStop unregisters and
        // clears it, so start and stop stay paired; all four require the app's broadcast
        // permission from the sender.
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev594165.app805135.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev594165.app805135.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev594165.app805135.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev594165.app805135.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev594165.app805135.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio323540.AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter, AudioApplication.BROADCAST_PERMISSION, null);
            }
        }

        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev594165.app805135.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev594165.app805135.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Audio323540.SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter, AudioApplication.BROADCAST_PERMISSION, null);
        }

        if(playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("net.mivorio.dev594165.app805135.Audio323540.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev594165.app805135.Audio323540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev594165.app805135.Audio323540.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev594165.app805135.Audio323540.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev594165.app805135.Audio323540.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter, AudioApplication.BROADCAST_PERMISSION, null);
        }

        if(audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev594165.app805135.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev594165.app805135.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, filter, AudioApplication.BROADCAST_PERMISSION, null);
        }

        // The seek bar is bound here and again when the player connection arrives, since the
        // service may not be connected yet.
        bindSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on each stop unless a save is already running.
        if(playlistExpandable && !Audio323540_PlaylistManager.isSaving(this))
            savePlaylist();

        // The sync task is cancelled before the cache service is unbound, so the loop stops
        // between tracks.
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if(serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if(audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // trackTitleView is cleared so bindSeekBar takes the title from the service again on the
        // next start.
        trackTitleView = null;
        seekBar = null;

        // Any refresh indicator is collapsed, since the manager broadcasts that would collapse it
        // cannot reach this screen once its receivers are unregistered.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
        // A primary of -1 leaves the control bar background as it is; the secondary colour, or the
        // theme accent when it is -1, becomes the control tint.
        if(primary != -1) {
            toolbarColor = primary;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if(linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(secondary);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        AudioItem audioItem = null;

        // Items use the group ids that onContextItemSelected switches on and carry the track index
        // as item id; an invalid index adds nothing at all.
        if(playlist != null && playlist.isValidIndex(trackIndex)) {
            audioItem = playlist.getItem(trackIndex);

            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                // A null item still gets the sound and share items under a generic header, but no
                // track info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item also needs a phone radio, checked through hasTelephony.
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position < 0)
            return;
        playTrackAt(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private String getSoundTypeName(int ringtoneType) {
        int resourceId = 0;
        // Maps the three RingtoneManager types to their display names; any other type throws, so
        // callers pass only the types used by setAsSound.
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev594165.app805135.Audio323540.PlaylistManager.action.SAVE", null, this,
                Audio323540_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.FILENAME", "Audio323540_playlist.json");
        // The playlist is handed over through setLoadedPlaylist, and the intent carries only the
        // file name.
        Audio323540_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void savePlaylistPosition() {
        int firstVisible;

        if(layoutManager != null) {
            // Saves the first fully visible row, or 0 when none is fully visible, for example when
            // one row is taller than the list.
            firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    // Player state and current index are saved only when a playlist exists; commit
                    // writes the values synchronously.
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Equality with the service's playlist uses isSameAs, so an equal but separate object also
     * counts as this list.
     */
    private boolean isPlayingThisPlaylist() {
        if(audioService != null && playlist != null) {
            if(playlist.isSameAs(audioService.getPlaylist()))
                return true;
        }
        return false;
    }

    private void bindSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            // The seek bar is disabled unless the service plays this list; otherwise its range,
            // position and times come from the service, and a one-second update chain starts while
            // playing.
            if(audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
            }
            else {
                seekBar.setEnabled(true);

                if(audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when no title view is cached yet,
                    // which onStop and playTrackAt arrange by clearing it.
                    if(trackTitleView == null)
                        setTrackTitle(audioService.getTitle());

                    int currentPosition = audioService.getPosition();
                    if(currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if(duration != -1)
                        setTotalTimeText(TimeFormatter.formatTime(duration));
                    else
                        setTotalTimeText("0:00");

                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
                else
                    seekBar.setProgress(0);

                // A new listener replaces the old one on each bind; only user drags seek, and only
                // while this list is playing, though the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress,
                            boolean fromUser) {
                        if(fromUser && audioService != null) {
                            if(isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar) {
                    }
                });

                // The buttons follow the service's playing state once the seek bar is bound.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playing only counts for this list, so when another playlist plays this screen shows the
        // play button.
        playing = playing && isPlayingThisPlaylist();
        if(playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null) {
            playButton.setVisibility((playing) ? View.GONE : View.VISIBLE);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null) {
            pauseButton.setVisibility((playing) ? View.VISIBLE : View.GONE);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if(currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void setTotalTimeText(String timeText) {
        if(totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the title survives into the
        // saved state.
        statusText = title;

        if(trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if(trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void playTrackAt(int trackIndex) {
        AudioItem audioItem;

        // The current index moves first, so the service receives a list already pointing at the
        // track.
        if(playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // The item comes from the adapter; without an adapter, item or service nothing plays,
        // though the index has already moved.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if(audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("net.mivorio.dev594165.app805135.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing trackTitleView makes bindSeekBar pick up the new track's title.
            trackTitleView = null;
            // When not yet bound, the same play intent is reused to bind the service.
            if(!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                bindSeekBar();
        }
    }

    private void setRepeatMode(RepeatMode repeatMode, String message) {
        // The mode goes to the service, this list and the stored settings so all three agree; the
        // toast is skipped when message is null, as for menu choices.
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);

        if(playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
            showToast(message);
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            int filterColor;

            // OFF uses the plain icon with the inactive tint, ONE_TRACK the repeat-one icon and
            // ALL_TRACKS the plain icon, both with the active tint.
            switch(mode) {
                case OFF:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    filterColor = inactiveColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    filterColor = activeColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    filterColor = activeColor;
                    break;

                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private RepeatMode getRepeatModeSetting() {
        RepeatMode mode = null;

        SharedPreferences preferences = getPrefs();
        if(preferences != null) {
            // The stored name defaults to OFF, so while preferences exist mode is never null and
            // the playlist and service fallbacks are not reached; valueOf throws on a stored name
            // that is not a RepeatMode.
            String modeName = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeName);
        }

        if(mode == null) {
            if(playlist != null)
                mode = playlist.repeatMode;
            else if(audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = RepeatMode.OFF;
        }

        return mode;
    }

    private ShuffleMode getShuffleModeSetting() {
        ShuffleMode mode = null;

        SharedPreferences preferences = getPrefs();
        if(preferences != null) {
            // As for repeat, the stored name defaults to SEQUENTIAL and valueOf throws on a name
            // that is not a ShuffleMode.
            String modeName = preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(modeName);
        }
        if(mode == null) {
            if(playlist != null)
                mode = playlist.shuffleMode;
            else if(audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        // Turning shuffle on reshuffles this list, and reshuffles the service's list only when
        // isSamePlaylist says it differs, so one list is not shuffled twice.
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if(audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == ShuffleMode.SHUFFLE) {
                if(playlist == null || !audioPlaylist.isSamePlaylist(playlist))
                    audioPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getPrefs();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
            showToast(message);
    }

    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            int filterColor;

            // SHUFFLE keeps the current icon and only changes the tint to the active colour.
            switch(shuffleMode) {
                case SEQUENTIAL:
                    filterColor = inactiveColor;
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;

                case SHUFFLE:
                    filterColor = activeColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffle and repeat settings live in this named file, while the list position uses the
     * activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev594165.app805135.AudioActivity",
                        MODE_PRIVATE);
    }

    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyToolbarColors(int accentColor) {
        // -1 takes the accent from the toolbar theme when it resolves; if it does not, activeColor
        // keeps its previous value. inactiveColor then becomes a dimmed activeColor, or equals it
        // when there is no toolbar theme.
        if(accentColor == -1) {
            int toolbarThemeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if(toolbarThemeAttr != 0) {
                accentColor = ThemeUtils.getThemeAccentColor(ThemeUtils.getThemeStyle(this, toolbarThemeAttr));
                activeColor = accentColor;
            }
        }
        else {
            activeColor = accentColor;
        }
        inactiveColor = activeColor;

        int toolbarThemeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if(toolbarThemeAttr != 0) {
            inactiveColor = ThemeUtils.getThemeDimmedColor(ThemeUtils.getThemeStyle(this, toolbarThemeAttr),
                    activeColor);
        }

        // Play, pause, previous, next and the title and time texts take the active colour, while
        // the shuffle and repeat indicators start with the inactive one until they are updated.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if(imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if(imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if(textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView) findViewById(R.id.time_current);
        if(textView != null)
            textView.setTextColor(activeColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if(imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if(imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if(imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if(imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if(textView != null)
            textView.setTextColor(activeColor);
    }

    private void startPlaylistExpand() {
        Intent intent = new Intent("net.mivorio.dev594165.app805135.Audio323540.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio323540_PlaylistManager.class);

        // A playlist built without tracks but with the same key, type, modes and owner as the
        // fixed list goes to the manager through setLoadedPlaylist, and the intent carries the
        // resource ids to fill it from.
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.storageKey = "Audio323540/playlist_805135_594165_323540";
        expander.playlistType = PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleModeSetting();
        expander.repeatMode = getRepeatModeSetting();
        expander.ownerClassName = this.getClass().getName();

        Audio323540_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio323540_track_files);
        intent.putExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio323540_track_titles);
        intent.putExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio323540_track_descriptions);
        intent.putExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio323540_track_types);
        // The file name is the same one startPlaylistLoad and savePlaylist use.
        intent.putExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.FILENAME", "Audio323540_playlist.json");
        intent.putExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The refresh item stays expanded until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast,
        // or onStop, collapses it.
        updateRefreshMenuItem();
    }

    private void refreshPlaylistView() {
        SharedPreferences preferences;
        int firstVisible;
        boolean samePlaylist;

        if(recyclerView == null)
            return;

        // The adapter is created once, with this activity as click and menu listener, and
        // afterwards only given the new playlist.
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio323540));
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scrolls back to the row saved by savePlaylistPosition, or to 0 when none was saved.
        preferences = getPreferences(Context.MODE_PRIVATE);
        if(preferences != null) {
            firstVisible = preferences.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(firstVisible);
        }

        // A pending resume plays the first track only when the service is stopped, or paused on
        // another list; the flag is cleared either way.
        if(resumePending && playlist != null && audioService != null) {
            samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrackAt(0);
            }
            resumePending = false;
        }
    }

    /**
     * Gives audio_event.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private boolean hasTelephony() {
        boolean hasPhone;
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // Without a TelephonyManager the device is treated as having a phone, so the ringtone item
        // stays available.
        if(telephonyManager == null)
            hasPhone = true;
        else
            hasPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhone;
    }

    /**
     * Expands the refresh item when it exists; otherwise progressWhenReady is set so
     * onCreateOptionsMenu does it later.
     */
    private void updateRefreshMenuItem() {
        boolean startWhenReady = true;

        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        progressWhenReady = startWhenReady;
    }

    /**
     * Collapses the item and clears any deferred expansion.
     */
    private void stopRefreshAnimation() {
        if(refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * Before Android M writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    private void checkSettingsPermissionAndSet(final int type, int position) {
        pendingWriteRequest = type;
        pendingWritePosition = position;

        // OK opens the system screen for this package's write-settings right with request code 50,
        // and onActivityResult continues the stored request; Cancel or dismissing drops it.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Intent intent;

                        switch(which) {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingWriteRequest = -1;
                                pendingWritePosition = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" +
                                        "net.mivorio.dev594165.app805135"));
                                startActivityForResult(intent, 50);
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingWriteRequest = -1;
                        pendingWritePosition = -1;
                    }
                });
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!"net.mivorio.dev594165.app805135.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev594165.app805135.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private void setAsSound(int itemNumber, int type) {
        String mediaStatus = Environment.getExternalStorageState();
        AudioItem item = null;
        Intent intent;

        // Checks in order that external storage is mounted, that the index gives an item, that it
        // is not a live stream and that a ringtone has a phone radio; the first failure shows a
        // toast naming the sound type.
        if(!Environment.MEDIA_MOUNTED.equals(mediaStatus)) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if(playlist != null) {
            if(playlist.isValidIndex(itemNumber))
                item = playlist.getItem(itemNumber);
            if(item != null) {
                if(item.streamInfo.isLive()) {
                    String message = getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // The work goes to SetRingtoneService with the item, the playlist folder and the
                // sound type.
                intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev594165.app805135.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("net.mivorio.dev594165.app805135.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("net.mivorio.dev594165.app805135.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
                return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded list replaces this screen's list with the stored modes applied, is synced
            // into the service, shown, and saved again through savePlaylist.
            if("net.mivorio.dev594165.app805135.Audio323540.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean serviceUsesPlaylist = true;

                // serviceUsesPlaylist is decided before playlist is replaced, by comparing the
                // service's list with the old one; a service with no list counts as using it.
                if(audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)))
                    serviceUsesPlaylist = false;

                RepeatMode repeatMode = getRepeatModeSetting();
                ShuffleMode shuffleMode = getShuffleModeSetting();

                Playlist loadedPlaylist = Audio323540_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());

                    savePlaylist();

                    if(serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    bindSeekBar();
                    // A paused service on this list restarts the blinking time after the new list
                    // is in place.
                    if(audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if(blinkTask != null)
                            blinkTask.start();
                    }
                }
            }
            else if("net.mivorio.dev594165.app805135.Audio323540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is built again by expansion from the resource
                // arrays.
                startPlaylistExpand();
            }
            else if("net.mivorio.dev594165.app805135.Audio323540.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion follows the same steps as a load, without saving again, and ends by
                // collapsing the refresh item.
                boolean serviceUsesPlaylist = true;

                if(audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)))
                    serviceUsesPlaylist = false;

                RepeatMode repeatMode = getRepeatModeSetting();
                ShuffleMode shuffleMode = getShuffleModeSetting();

                Playlist loadedPlaylist = Audio323540_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());

                    if(serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if("net.mivorio.dev594165.app805135.Audio323540.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if("net.mivorio.dev594165.app805135.Audio323540.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, collapsing the refresh item; save and load
                // errors are ignored, and valueOf throws on a status name that is not a
                // PlaylistStatus.
                String status = intent.getStringExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.STATUS");

                if(status != null) {
                    switch(PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service plays another list, so its state never
            // changes this screen's controls.
            if(!isPlayingThisPlaylist())
                return;

            if("net.mivorio.dev594165.app805135.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("net.mivorio.dev594165.app805135.extra.STATE");
                intent.getIntExtra("net.mivorio.dev594165.app805135.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                switch(AudioService.PlayerState.valueOf(stateString)) {
                    // Preparing shows the pause button early and resets the seek bar and time to
                    // zero.
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getTitle());

                        updatePlayPauseButtons(true);

                        if(blinkTask != null) {
                            if(currentTimeView != null) {
                                // Stop flashing time
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if(seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if(blinkTask != null) {
                            if(currentTimeView != null) {
                                // Stop flashing time
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // The title is blanked on stop unless it already shows the no_track text.
                        if(statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Playing rebinds the seek bar, which sets the new range and starts the
                    // one-second updates.
                    case Playing:
                        bindSeekBar();

                        updatePlayPauseButtons(true);

                        if(blinkTask != null) {
                            if(currentTimeView != null) {
                                // Stop flashing time
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinkTask != null)
                            blinkTask.start();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so the rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if("net.mivorio.dev594165.app805135.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts only move the seek bar and time; without a seek bar they are
                // dropped.
                if(seekBar != null) {
                    int currentPosition =
                            intent.getIntExtra("net.mivorio.dev594165.app805135.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
                }
            }
            else if("net.mivorio.dev594165.app805135.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev594165.app805135.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track; non-empty text arriving while the service is
                // stopped and the title is not no_track shows an empty title instead.
                if(nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if("net.mivorio.dev594165.app805135.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if("net.mivorio.dev594165.app805135.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one changes nothing.
                String errorMessage = intent.getStringExtra("net.mivorio.dev594165.app805135.extra.ERROR_MESSAGE");

                if(errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A download asked for with AUTOPLAY plays its track when the track is in this list.
            if(playlist != null && intent.getBooleanExtra("net.mivorio.dev594165.app805135.extra.AUTOPLAY", false)) {
                // The track is found by its url, so a url that is not in this list plays nothing.
                int index = playlist.indexOf(intent.getStringExtra("net.mivorio.dev594165.app805135.extra.FROM_URI"));
                if(index >= 0)
                    playTrackAt(index);
            }
        }
    }

}
