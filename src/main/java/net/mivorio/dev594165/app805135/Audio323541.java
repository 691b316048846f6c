package net.mivorio.dev594165.app805135;

import android.Manifest;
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

/**
 * An activity for showing a list of audio tracks.
 */
public class Audio323541 extends MivorioActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
    
    /**
     * Static, so one checker serves every instance; isParentReachable asks it with this activity
     * and the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker;
    private static boolean defaultEnabled;
    
    static {
        defaultEnabled = true;
        parentChecker = new MivorioActivity.ParentChecker();
    }
    
    /**
     * -1 means not resolved yet; onCreate replaces it with ColorUtils.getDefaultColor, and the
     * share actions pass it to ColorUtils.getColor for their fallback text.
     */
    int defaultColor = -1;
    /**
     * True when the track arrays describe a playlist the manager service must expand; it decides
     * between loading and building in onCreate, triggers reload on restart and saving on stop, and
     * survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh creation (no saved state), so a rotation does not start playback again;
     * whichever of onServiceConnected or refreshTrackList gets both the playlist and the service
     * first starts track 0 and clears it.
     */
    private boolean startPlaybackPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved and
     * restored, and compared with the no_track string to decide whether a stop blanks the title.
     */
    private String statusText;
    /**
     * Compared by isNewTrackUrl: a live stream whose URL equals this value gets no info request.
     * It is saved and restored with the instance state; volatile makes a write from one thread
     * visible to reads on another.
     */
    volatile String lastBadStreamUrl;
    /**
     * Set true when the framework asks for a non-configuration instance and reset to false on
     * every pause.
     */
    private boolean retainingInstance;
    /**
     * The refresh menu item, or null when the menu has not been created or has no refresh action;
     * the refresh animation expands and collapses its action view.
     */
    private MenuItem refreshItem;
    private CacheRefreshTask cacheTask;
    /**
     * progressPending records that the refresh animation was asked for before refreshItem existed;
     * refreshPending decides whether the options menu keeps the refresh item at all. Both survive
     * recreation.
     */
    private boolean progressPending;
    private boolean refreshPending;
    /**
     * The list this screen shows and edits; it may be replaced by a loaded or expanded playlist or
     * by the service's own instance when the two match.
     */
    private Playlist playlist;
    
    /**
     * Each receiver is non-null exactly while it is registered: onStart registers only the null
     * ones and onStop unregisters them and sets them back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    
    /**
     * View references are looked up lazily; onStop sets trackTitleView and seekBar to null so the
     * next start looks them up again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set by playerConnection when the bind completes and cleared in onDestroy; every use checks
     * it for null because clicks and broadcasts can arrive before the bind finishes.
     */
    private AudioService audioService;
    
    /**
     * The sound request waiting on a permission: the code is 1 for ringtone, 2 for notification, 3
     * for alarm, and -1 in both fields means nothing is pending. They are set before a dialog or
     * permission request and reset once the request is answered or dropped.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * True while the track info dialog (id 2) should be visible; its OK and cancel handlers clear
     * it, and it is saved so a recreated activity can show the same dialog again.
     */
    boolean showingTrackInfo;
    /**
     * Content of the track info dialog, kept in fields so onSaveInstanceState can store it and
     * updateTrackDialogFields can put it back into a rebuilt dialog; trackInfoScrollY is the
     * description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tints for the control bar, recomputed by applyColorTheme: playback controls and time texts
     * use activeColor, and the shuffle and repeat icons use inactiveColor while their mode is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    
    /**
     * serviceBound is true between the service connection and onStop; serviceBinding is set when a
     * bind is requested, so onStart does not request a second bind while one is pending. onStop
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    
    /**
     * Feature switches for the context menu: each gates both adding its item and handling it;
     * shareMenuEnabled controls the share item in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The cache service and its bound flag, managed by cacheConnection in the same onStart and
     * onStop pair as the player service.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private BackgroundTask backgroundTask;

    /**
     * Phase of the blinking current-time text; each blinker tick shows the view when it is true
     * and hides it when it is false, then flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    
    /**
     * Root view of the track info dialog, inflated when dialog 2 is first created;
     * updateTrackDialogFields and onSaveInstanceState look up its children.
     */
    private View trackInfoView;
    /**
     * Rotation of the default display, recorded in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * infoTask is the running track info lookup and currentItem the track it is for; currentItem
     * is saved as a parcelable so a recreated activity knows a lookup was in progress.
     */
    InfoTask infoTask;
    AudioItem currentItem;

    /**
     * Lowercases the prefix and appends the suffix, so the result is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * This file holds only the shuffle and repeat settings.
     */
    private SharedPreferences getSettingsPrefs() {
        // Holds the keys PLAYLIST_MODE and REPEAT_MODE; it is a named file, separate from
        // getPreferences, which savePlaybackState and refreshTrackList use for scroll and track
        // position.
        return getSharedPreferences("net.mivorio.dev594165.app805135.AudioActivity", MODE_PRIVATE);
    }

    /**
     * From API 23 (M) writing system settings is a special permission the user grants in Settings;
     * below that it is granted at install, so the method returns true.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    
    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no telephony; a missing manager
     * is treated as a phone. The result hides the ringtone menu item and refuses ringtone
     * requests.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Connection for the player service: on connect it stores the service, syncs the seek bar and
     * blink state, reconciles the playlist and may start pending playback.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder is a ServiceBinder whose serviceRef points at the service; the cast
            // assumes the bound service is an AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Called now because before the connection the seek bar was disabled and could show no
            // position.
            updateSeekBar();
            
            // A paused player makes the current time blink, the same as a Paused broadcast would.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            
            if (playlist != null && audioService != null) {
                final Playlist otherPlaylist = audioService.getPlaylist();
                if (otherPlaylist != null && otherPlaylist.size() != 0) {
                    // When the service's playlist matches this one, the activity adopts the
                    // service's instance, so both share the same index and state. startIndex
                    // and auto-start are reset, so binding alone does not resume playback.
                    if (playlist.isSameAs(otherPlaylist)) {
                        playlist = otherPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        
                        final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(otherPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // First creation only: playback of the first track starts once both the list and
                // the service exist, and the flag is cleared so a later reconnect does not restart
                // it.
                if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // Icons are refreshed after the playlist is settled, since the mode getters fall back
            // on the playlist or the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        
        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only serviceBound is cleared; audioService and serviceBinding keep their values.
            serviceBound = false;
        }
    };

    // Toggles the current time display while playback is paused
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            // Each tick flips visibility: with blinkOn false the time is hidden and blinkOn
            // becomes true, so the next tick shows it again. Before the time view is looked up the
            // tick does nothing.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Stops the repeating task and forces the time visible so it is not left hidden mid-blink;
     * nothing happens while the time view has not been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Connection for the cache service: on connect it asks the service to load the cache state
     * file and starts a CacheRefreshTask that reconciles cache states with the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.requestLoad("Audio323541_cache.dat");
            cacheTask = new CacheRefreshTask();
            // The task reads playlist, services and recycler view through this reference, so it
            // must be set before execute.
            cacheTask.activity = Audio323541.this;
            cacheTask.execute();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The task itself is left running; onStop cancels it.
            cacheBound = false;
            backgroundTask = null;
        }
    };

    /**
     * Asks the playlist manager to write the current list to the JSON file; the intent carries
     * only the file name, so the playlist itself is handed over through the manager's static
     * current-playlist slot.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("net.mivorio.dev594165.app805135.Audio323541.PlaylistManager.action.SAVE", null,
                this, Audio323541_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.FILENAME", "Audio323541_playlist.json");
        Audio323541_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Gives the service a new copy of the list while keeping its place. With a service playlist
     * present: when it is this screen's old list or differs from the new one, nothing is carried
     * over, and a differing list returns without touching the service. When it is a different
     * instance of the same list, its current index is reused if it points at the service's current
     * item; otherwise the item, then its URL, is searched in the new list. Example: the playing
     * track sat at index 4 but is at 6 after expansion, so the lookup finds 6.
     */
    private void attachPlaylistToService(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isSamePlaylist(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    // -1 means the service playlist has no current track; an index whose item
                    // differs from the service's current item means the index is stale, so the
                    // item is searched instead.
                    if (currentTrackIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        final AudioItem lastItem = audioService.getCurrentItem();
                        if (lastItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(lastItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOf(lastItem.url);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // A failed lookup leaves -1, which isValidIndex rejects, so the new list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // Copies the service's state so savePlaybackState records what the player is
                // doing.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives broadcasts from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's results: LOADED and EXPANDED replace the list, NOT_LOADED starts
         * an expansion, SAVED is ignored and ERROR stops the refresh animation for expansion
         * failures.
         */
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev594165.app805135.Audio323541.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because it compares the service's list
                // with the old one: the service follows the new list only when it had no list or
                // was playing this one.
                final boolean attachToService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes come from the settings file and are written onto the loaded list, so
                // modes stored with the file do not override the user's choice.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio323541_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved straight back; an expanded one is not, because the
                    // expand request asks the manager to save after expanding.
                    savePlaylist();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // After the service is attached, a paused player for this list resumes the
                    // blinking time.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev594165.app805135.Audio323541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded (missing, or older than the requested maximum age), so
                // the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev594165.app805135.Audio323541.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean attachToService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio323541_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when no playlist was returned, so the spinner does not keep going.
                stopRefreshAnimation();
            } else if ("net.mivorio.dev594165.app805135.Audio323541.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev594165.app805135.Audio323541.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a string that names no
                    // PlaylistStatus.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        // Only an expansion failure needs handling here, because only expansion
                        // drives the refresh animation.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        
                        case ERROR_LOADING:
                            break;
                        
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Mirrors the player's broadcasts into the control bar: state changes switch play and
         * pause buttons, blinking and title; position changes move the seek bar; text changes and
         * errors set the title.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            // Broadcasts for a list other than this screen's are dropped, so another list's
            // playback never drives these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev594165.app805135.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("net.mivorio.dev594165.app805135.extra.STATE");
                intent.getIntExtra("net.mivorio.dev594165.app805135.extra.PLAYER_TYPE", 0);
                // stateString must name a PlayerState constant; valueOf throws for any other
                // value.
                final AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateString);
                switch (playerState) {
                    case Playing: {
                        updateSeekBar();
                        updatePlayControls(true);
                        stopBlinking();
                        break;
                    }
                    // A new track is loading: its title is shown and the time reset to 0:00 before
                    // the first position arrives.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Paused:
                        updatePlayControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped broadcast arriving before
                        // updateSeekBar runs again looks it up here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayControls(false);
                        stopBlinking();
                        // The no_track message stays on screen; any other title is blanked when
                        // playback stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows show per-track play state, so the whole list is redrawn after any state
                // change.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev594165.app805135.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the seek bar's units, whose maximum updateSeekBar sets to
                    // the service's duration; missing extras give 0.
                    final int progress = intent.getIntExtra("net.mivorio.dev594165.app805135.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.formatTime(progress));
                }
            } else if ("net.mivorio.dev594165.app805135.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev594165.app805135.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track; a non-empty text is blanked when the
                // player is stopped and the title is not already no_track, which matches the
                // Stopped case above.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("net.mivorio.dev594165.app805135.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev594165.app805135.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("net.mivorio.dev594165.app805135.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives broadcasts from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // With AUTOPLAY the downloaded track plays when it is in this screen's list.
            if (playlist != null && intent.getBooleanExtra("net.mivorio.dev594165.app805135.extra.AUTOPLAY", false)) {
                // indexOf with the downloaded URL returns -1 when the track is not in this list,
                // so downloads started from other screens are ignored.
                final int index = playlist.indexOf(intent.getStringExtra("net.mivorio.dev594165.app805135.extra.FROM_URI"));
                if (index >= 0) {
                    playTrack(index);
                }
            }
        }
    }

    /**
     * Receives broadcasts from the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"net.mivorio.dev594165.app805135.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev594165.app805135.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * The screen title, also used as the activity title for analytics; the menu and click handlers
     * call it as well.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio323541_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names read from the resource array activity_000_classes.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control-bar clicks. Play gives the service this list and sends a play intent; pause and stop
     * send their actions. Previous and next go to the service only while it plays this list;
     * otherwise they just move this list's current index and redraw. Shuffle toggles and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        
        if (id == R.id.play) {
            if (audioService != null) {
                // Handing over the list first makes the play intent's index refer to this list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                // The current index is sent, so a list whose current index is 3 resumes at track
                // 3; with no list, 0.
                intent.putExtra("net.mivorio.dev594165.app805135.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev594165.app805135.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // isPlayingThisPlaylist also guarantees audioService is non-null for the intent.
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                // Moving the index without the service changes only which row is current; playback
                // starts later from that index when play is pressed.
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            }
        }
    }
    
    /**
     * The menu item's id carries the track index and its group id the action: 1 to 3 set the track
     * as ringtone, notification or alarm sound, 4 shares, 6 shows info, 11 and 12 download, 13
     * cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds, 19 deletes the cached
     * copy. Items with id -1 and unknown groups go to the superclass. Any case that breaks out
     * still returns true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        Intent intent;
        final int trackIndex = item.getItemId();
        int requestCode;
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
        case 1:
            if (!ringtoneEnabled) {
                break;
            }
            // The request code doubles as the sound kind (1 ringtone, 2 notification, 3 alarm);
            // requestSoundSetting and onRequestPermissionsResult map it back to a RingtoneManager
            // type.
            requestCode = 1;
            // Setting system sounds needs the write-settings grant first; without it the user is
            // sent to the system screen and the request resumes in onActivityResult.
            if (canWriteSettings()) {
                requestSoundSetting(requestCode, trackIndex);
                return true;
            }
            requestWriteSettingsPermission(requestCode, trackIndex);
            return true;
            
        case 2:
            if (!notificationEnabled) {
                break;
            }
            requestCode = 2;
            if (canWriteSettings()) {
                requestSoundSetting(requestCode, trackIndex);
                return true;
            }
            requestWriteSettingsPermission(requestCode, trackIndex);
            return true;
            
        case 3:
            if (!alarmEnabled) {
                break;
            }
            requestCode = 3;
            if (canWriteSettings()) {
                requestSoundSetting(requestCode, trackIndex);
                return true;
            }
            requestWriteSettingsPermission(requestCode, trackIndex);
            return true;
            
        case 4:
            if (!shareEnabled) {
                break;
            }
            intent = null;
            int errorResId = 0;
            // Either an error toast or a share intent results: no list gives error_no_playlist, an
            // index with no item gives error_could_not_get_selected_item.
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    String text = getNowPlayingText(audioItem);
                    if (text.length() == 0) {
                        text = getString(R.string.listening_to, ColorUtils.getColor(this, defaultColor));
                    }
                    intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                } else {
                    errorResId = R.string.error_could_not_get_selected_item;
                }
            } else {
                errorResId = R.string.error_no_playlist;
            }
            if (errorResId != 0) {
                Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
                startActivity(intent);
                return true;
            }
            break;

        case 6:
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioItem.streamInfo.isLive();
                    // currentItem must be set before showDialog(3), because onPrepareDialog reads
                    // it to start the lookup.
                    currentItem = audioItem;
                    showDialog(3);
                }
            }
            break;
            
        case 11:
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(trackIndex);
                // Only cacheable, non-live tracks can be downloaded. With the cache service bound
                // the call is direct; otherwise the DOWNLOAD intent starts the service with
                // AUTOPLAY true, and its DOWNLOADED broadcast makes AudioCacheServiceReceiver play
                // the track.
                if (audioItem != null && audioItem.isCacheable() && !audioItem.streamInfo.isLive()) {
                    if (cacheService != null) {
                        cacheService.download(audioItem.url, false, true);
                    } else {
                        intent = new Intent("net.mivorio.dev594165.app805135.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev594165.app805135.extra.FROM_URI", audioItem.url);
                        intent.putExtra("net.mivorio.dev594165.app805135.extra.AUTOPLAY", true);
                        startService(intent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
            }
            break;
            
        case 12:
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(trackIndex);
                // Same as case 11, except the last download argument and the AUTOPLAY extra are
                // false.
                if (audioItem != null && audioItem.isCacheable() && !audioItem.streamInfo.isLive()) {
                    if (cacheService != null) {
                        cacheService.download(audioItem.url, false, false);
                    } else {
                        intent = new Intent("net.mivorio.dev594165.app805135.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev594165.app805135.extra.FROM_URI", audioItem.url);
                        intent.putExtra("net.mivorio.dev594165.app805135.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                    return true;
                }
            }
            break;
            
        case 13:
            // Cancelling needs the bound service; without it the case falls through to the final
            // return true without effect.
            if (playlist != null && cacheService != null) {
                final AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.url);
                    return true;
                }
            }
            break;
            
        case 14:
        case 15:
            // Both groups play the track the same way as a row click.
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
            return true;
            
        case 16:
            // Pause and stop apply only when the selected row is the current track of the list the
            // service is playing; startIndex and auto-start are reset first so the service does
            // not start another track.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(trackIndex)) {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                final Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(pauseIntent);
                return true;
            }
            break;
            
        case 17:
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(trackIndex)) {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                final Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
                return true;
            }
            break;
            
        case 18:
            if (audioService != null && playlist != null) {
                boolean updateNeeded = false;
                // On the playing track the player seeks to 0 and the stored progress is reset; on
                // any other track only the stored progress is reset, which needs the cache
                // service. Either way the list is redrawn so the row shows the new progress.
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(trackIndex), 0);
                    }
                    updateNeeded = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(playlist.getUrl(trackIndex), 0);
                    updateNeeded = true;
                }
                if (updateNeeded) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
            
        case 19:
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    // Deleting through the bound service is direct; otherwise a DELETE intent
                    // starts the cache service with the track URL.
                    if (cacheService != null) {
                        cacheService.deleteItem(audioItem.url);
                    } else {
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
        return true;
    }
    
    /**
     * Sets up the view in order: toolbar title, control bar from the stub, button listeners,
     * recycler view, saved state, then the playlist, volume stream, ad banner, display rotation
     * and colors. The playlist is either requested from the manager or built at once from resource
     * arrays.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio323541_activity_title);
        
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            // onToolbarSwatchReady looks it up as a LinearLayout by R.id.music_controls.
            viewStub.setInflatedId(View.NO_ID);
            final View inflatedView = viewStub.inflate();
            // A null root means nothing was inflated, so the stub's space is removed.
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        
        // Obtain a reference to the recycler view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        
        // Improve performance if you know that changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        
        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Resolved once; a value set earlier in this instance is kept.
        if (defaultColor == -1) {
            defaultColor = ColorUtils.getDefaultColor(this);
        }
        
        // restoringTrackInfo is true when the info dialog was showing or a lookup was in progress,
        // which makes the playlist load below ask for maximum age 0.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            // A non-null item means the lookup dialog was up when the state was saved.
            currentItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (currentItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the last status text back on the title before any broadcast arrives.
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Only a fresh start auto-plays; recreation after rotation keeps the current playback.
        startPlaybackPending = savedInstanceState == null;

        if (!Audio323541_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio323541_track_types,
                    R.array.Audio323541_track_files);
            if (playlistExpandable) {
                // maxAge is one day. It is 0 instead while the track info dialog is showing or
                // being restored.
                refreshPending = true;
                // A saved playlist older than one day is reloaded
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays, with
                // modes from the settings file and this class as owner, and shown at once.
                final Playlist.Builder builder = new Playlist.Builder(this);
                builder.storageKey = "Audio323541/playlist_805135_594165_323541";
                final Playlist.Builder trackBuilder = builder.withTracks(this, R.array.Audio323541_track_files,
                        R.array.Audio323541_track_titles,
                        R.array.Audio323541_track_descriptions,
                        R.array.Audio323541_track_types);
                trackBuilder.playlistType = Playlist.PlaylistType.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshTrackList();
            }
        } else {
            // The manager is still busy from an earlier instance, so its result will arrive by
            // broadcast. Without saved state the expandable flags are computed again here; with
            // saved state they were restored above.
            if (savedInstanceState == null) {
                refreshPending = playlistExpandable = Playlist.isExpandable(this, R.array.Audio323541_track_types,
                        R.array.Audio323541_track_files);
            }
            // Shows the spinner while an expansion that started earlier is still running.
            if (Audio323541_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
        
        final Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 makes applyColorTheme take the accent color from the toolbar theme until a swatch
        // arrives.
        applyColorTheme(-1);
    }
    
    /**
     * Builds the two managed dialogs: id 2 shows track info from the trackInfo fields, and id 3 is
     * an indeterminate progress dialog while a lookup runs. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // Both OK and cancel clear the flag, so a closed dialog is not shown
                            // again after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            
        case 3: {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(final DialogInterface dialog) {
                    // Cancelling the progress dialog stops the lookup and removes the dialog, so
                    // the next showDialog(3) creates and prepares a fresh one.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        currentItem = null;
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
     * Inflates the options menu: share becomes an always-visible action when enabled or is
     * removed, and refresh is kept only when refreshPending.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is kept so the refresh animation can expand its action view; an animation
        // asked for before the menu existed is started now.
        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling the lookup keeps its result from being delivered to a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        currentItem = null;
        // The blinker reposts itself until stopped, and would keep this activity alive.
        if (blinker != null) {
            blinker.stop();
        }
        // Drops the service reference so later callbacks see no service.
        audioService = null;
    }

    /**
     * Options menu actions; any item not marked handled also goes to the superclass, including the
     * two shuffle items, which set the mode but leave handled false.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        String message = null;
        final int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
        
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        
        case R.id.refresh:
            // The list scroll and track are saved before the expansion replaces the list.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        
        case R.id.share:
            message = "";
            // With a prepared player the message is the listening_to text for the service's title
            // (unless it is no_track), plus a space and the item URL when the item has a link.
            // Without one it is built from this list's current item, and an empty message falls
            // back to the listening_to text with the default color value.
            if (audioService != null && audioService.isPrepared()) {
                final String serviceTitle = audioService.getTitle();
                if (serviceTitle != null && serviceTitle.length() > 0
                        && !serviceTitle.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, serviceTitle);
                }
                final AudioItem playingItem = audioService.getCurrentItem();
                if (playingItem != null && playingItem.hasLink()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += playingItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                message = getNowPlayingText(playlist.getCurrentItem());
            }
            if (message.length() == 0) {
                message = getString(R.string.listening_to, ColorUtils.getColor(this, defaultColor));
            }
            final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
            startActivity(shareIntent);
            handled = true;
            break;
        
        case R.id.stop:
            if (audioService != null) {
                final Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        
        case R.id.repeat_mode_off:
            // Repeat items are handled only when there is a list; otherwise they go to the
            // superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        }
        
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the list scroll and current track even if the process is
        // killed afterwards.
        savePlaybackState();
        
        retainingInstance = false;
    }

    /**
     * Runs before every display of a managed dialog. Dialog 2 gets the current trackInfo fields.
     * Dialog 3 starts the lookup for currentItem: a live stream uses StreamInfoTask, an asset
     * AssetInfoTask on an opened file descriptor, and any other track TrackInfoTask on its URL.
     * Without an item the dialog is removed.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                updateTrackDialogFields();
            }
        } else if (id == 3) {
            final AudioItem audioItem = currentItem;
            if (audioItem != null) {
                // For a live stream, info is fetched only when its URL differs from the last one
                // whose page failed. Otherwise the dialog is filled with empty info and no request is
                // made.
                if (audioItem.streamInfo.isLive()) {
                    if (isNewTrackUrl(audioItem.url)) {
                        currentItem = audioItem;
                        final StreamInfoTask streamTask = new StreamInfoTask(new Audio323541_TrackInfoDialogListener(this, audioItem));
                        infoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.url});
                        return;
                    }
                    // The live stream's URL matched the last failed one, so the info is shown at
                    // once without a request.
                    if (handler != null) {
                        handler.post(new Audio323541_ShowTrackInfoRunnable(this, audioItem));
                    }
                    return;
                }
                currentItem = audioItem;
                final InfoCallback callback = new Audio323541_TrackInfoCallbackImpl(this, audioItem);
                if (audioItem.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(callback);
                    infoTask = assetTask;
                    try {
                        final String url = audioItem.url;
                        final String audioFolder = playlist.folder;
                        // Asset paths are relative to the list's folder: folder "music" and URL
                        // "a.mp3" give "music/a.mp3"; a null or empty folder leaves "a.mp3".
                        final String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // The asset could not be opened, so the lookup state is cleared and an
                        // error toast is posted.
                        e.printStackTrace();
                        infoTask = null;
                        currentItem = null;
                        if (handler != null) {
                            handler.post(new Audio323541_ErrorToastRunnable(this));
                        }
                        return;
                    }
                }
                final TrackInfoTask trackTask = new TrackInfoTask(callback);
                infoTask = trackTask;
                trackTask.execute(new String[]{audioItem.url});
                return;
            }
            // Posted so the removal runs after this prepare call has returned.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Drops the finished lookup: the task and the item it was for.
     */
    void clearTrackDialogState() {
        infoTask = null;
        currentItem = null;
    }

    /**
     * Resets the track info dialog's scroll to the top.
     */
    void resetTrackDialogState() {
        trackInfoScrollY = 0;
    }

    /**
     * Puts the trackInfo fields into the track info dialog's views when the dialog is already
     * built. The helper classes call it before showDialog(2), and onPrepareDialog(2) calls it too.
     */
    void updateTrackDialogFields() {
        // Does nothing until dialog 2 has been inflated. The title falls back to
        // track_has_no_title; each of artist, album, year, shoutcast and description shows its
        // heading, line and text only when its field is non-empty, and hides all three otherwise.
        if (trackInfoView != null) {
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // Posted so the scroll runs after the new description has been laid out,
                    // restoring the saved offset.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int shuffleModeId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(shuffleModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            final SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default, so any mode other than ONE_TRACK or ALL_TRACKS checks the
                // off entry.
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    repeatModeId = R.id.repeat_mode_single;
                    break;
                
                case ALL_TRACKS:
                    repeatModeId = R.id.repeat_mode_all;
                    break;
                }
                final MenuItem item = subMenu.findItem(repeatModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers the storage permission request from requestSoundSetting: on a grant, the request
     * code picks the sound type for the pending track, e.g. code 2 sets it as notification sound.
     * A denial or an empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            break;
            
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Pending state is cleared for every result, granted or not.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On restart, an expanded list is rebuilt again, and a saved one is reloaded if it is less
        // than one day old.
        if (playlistExpandable) {
            AdManager.resume();
            // EXPANDED expands again, SAVED reloads with a one-day limit, and any other status
            // leaves the list as it is.
            final PlaylistStatus playlistStatus = Audio323541_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back: lookup item, last failed stream URL, dialog flag and
     * contents, scroll, refresh flags, expandable flag and status text.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (currentItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", currentItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadStreamUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshPending);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services and registers the receivers for player, ringtone,
     * playlist manager and cache broadcasts, then syncs the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent with player type 0 identifies the player service; BIND_AUTO_CREATE
        // creates it if it is not running, and the connection callback arrives later on the main
        // thread.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("net.mivorio.dev594165.app805135.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev594165.app805135.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("net.mivorio.dev594165.app805135.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev594165.app805135.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev594165.app805135.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev594165.app805135.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev594165.app805135.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Registering with BROADCAST_PERMISSION means only senders holding that permission
                // reach the receiver.
                registerReceiver(audioServiceReceiver, intentFilter, AudioApplication.BROADCAST_PERMISSION, null);
            }
        }
        
        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("net.mivorio.dev594165.app805135.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev594165.app805135.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter, AudioApplication.BROADCAST_PERMISSION, null);
            }
        }
        
        if (playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("net.mivorio.dev594165.app805135.Audio323541.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev594165.app805135.Audio323541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev594165.app805135.Audio323541.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev594165.app805135.Audio323541.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev594165.app805135.Audio323541.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter, AudioApplication.BROADCAST_PERMISSION, null);
            }
        }
        
        if (audioCacheServiceReceiver == null) {
            // Only completed downloads and already-cached items are delivered, and the receiver
            // acts only when AUTOPLAY is set.
            final IntentFilter intentFilter = new IntentFilter("net.mivorio.dev594165.app805135.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("net.mivorio.dev594165.app805135.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, intentFilter, AudioApplication.BROADCAST_PERMISSION, null);
        }
        
        // Before the service connects this only disables the seek bar; onServiceConnected runs it
        // again.
        updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
     * cancels the cache task, unbinds both services, unregisters all receivers, drops view
     * references and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        
        if (playlistExpandable && !Audio323541_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // With trackTitleView null, the next updateSeekBar sets the title from the service again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Last toolbar swatch color, used as the control bar background.
     */
    private int toolbarColor;
    
    @Override
    protected void onToolbarSwatchReady(final int swatchRgb, final int swatchTitleTextColor) {
        // -1 means no swatch color; the control bar background is then left as it is.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(swatchTitleTextColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Picks the control bar tints: -1 takes the accent color from the toolbar theme, any other
     * value is used as is. The inactive tint is the theme's dimmed form of the active one, or the
     * active one when there is no toolbar theme. With -1 and no theme, activeColor keeps its
     * previous value.
     */
    private void applyColorTheme(int swatchTitleTextColor) {
        if (swatchTitleTextColor == -1) {
            final int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                final Context context = ThemeUtils.getThemeStyle(this, toolbarThemeResId);
                swatchTitleTextColor = ThemeUtils.getThemeAccentColor(context);
                activeColor = swatchTitleTextColor;
            }
        } else {
            activeColor = swatchTitleTextColor;
        }
        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            final Context context = ThemeUtils.getThemeStyle(this, toolbarThemeResId);
            inactiveColor = ThemeUtils.getThemeDimmedColor(context, activeColor);
        }
        
        final ImageView playButtonView = (ImageView) findViewById(R.id.play);
        if (playButtonView != null) {
            playButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        final ImageView previousButtonView = (ImageView) findViewById(R.id.prev);
        if (previousButtonView != null) {
            previousButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButtonView = (ImageView) findViewById(R.id.next);
        if (nextButtonView != null) {
            nextButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            // Shuffle and repeat start with the inactive tint; updateShuffleIcon and
            // updateRepeatIcon set the tint that matches the mode.
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout that holds the control bar stub, the recycler view and the ad layout that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Second step of setting a track as a system sound: storage permission. Without it, a
     * rationale dialog is shown when the system asks for one (OK requests the permission, cancel
     * drops the request), else the permission is requested directly; the answer arrives in
     * onRequestPermissionsResult. With it, the sound is set at once.
     */
    private void requestSoundSetting(final int requestCode, final int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener positiveButtonClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingRequestCode is read when OK is pressed, which is the code
                            // stored above.
                            ActivityCompat.requestPermissions(Audio323541.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, positiveButtonClickListener, onCancelListener);

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

        } else {

            switch (requestCode) {
            case 1:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            // Done in place, so the pending request is cleared here rather than in the permission
            // callback.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step: asks the user to grant write-settings. OK opens the system screen for this
     * package with request code 50, and onActivityResult resumes the request; cancel or dismissal
     * drops it.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        final DialogInterface.OnClickListener positiveButtonClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI makes the settings screen open on this app's entry.
                    intent.setData(Uri.parse("package:net.mivorio.dev594165.app805135"));
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };

        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        final String message
                = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, positiveButtonClickListener, onCancelListener);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {  //WRITE_SETTINGS Request Code
            // Callback for result of returning from Write Settings Activity after Write Settings permission request
            if (canWriteSettings()) {
                // Resumes the same menu action, which may still have to ask for storage
                // permission.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSoundSetting(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks in order that external storage is mounted, a list exists, the index is valid, the
     * track is not a live stream and, for a ringtone, that the device has telephony; each failure
     * shows its own toast. Then SetRingtoneService receives the item, the list's folder and the
     * sound type; its result actions are the ones SetRingtoneReceiver is registered for.
     */
    private void setTrackAsSound(final int trackIndex, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.streamInfo.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev594165.app805135.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev594165.app805135.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev594165.app805135.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Names the sound type for toasts; any type other than the three RingtoneManager types throws.
     */
    private String getSoundTypeName(final int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
            
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
            
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
            
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * The same click listener serves OK and Cancel, so it must switch on the button that was
     * pressed.
     */
    private void showConfirmDialog(final String message,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(final String message) {

        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Builds the share text: the title, then artist, album and year in brackets, joined by commas
     * and skipping empty ones, then the URL when the item has a link. Example: title "Song",
     * artist "A", year "1999" give "Song (A, 1999)"; album "B" alone gives "Song (B)". Without a
     * title the URL alone is used. The result is always wrapped in the listening_to string.
     */
    private String getNowPlayingText(final AudioItem audioItem) {
        String message = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                message = title;
                if (haveArtist || haveAlbum || haveYear) {
                    message = message + " (";
                    if (haveArtist) {
                        message += artist;
                        if (haveAlbum) {
                            message += ", " + album;
                        }
                        if (haveYear) {
                            message += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            message += album;
                            if (haveYear) {
                                message += ", " + year;
                            }
                        } else if (haveYear) {
                            message += year;
                        }
                    }
                    message += ")";
                }
                if (audioItem.hasLink()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += audioItem.url;
                }
            } else {
                final String uri = audioItem.url;
                if (uri != null && uri.length() > 0) {
                    message = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }
    
    /**
     * Plays one track of this list: sets it as current, hands the list to the service and sends a
     * play intent with the index. The item is taken from the adapter, so before an adapter exists,
     * or without the service, only the current index changes.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio323541.this, audioService.getClass());
            intent.putExtra("net.mivorio.dev594165.app805135.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Cleared so updateSeekBar writes the new track's title.
            trackTitleView = null;
            // When not yet bound, the play intent also serves as the bind intent, and
            // onServiceConnected syncs the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }
    
    /**
     * Builds the long-press menu for one row: the item id is the track index and the group id the
     * action that onContextItemSelected dispatches on. An invalid index gives an empty menu; the
     * ringtone entry also needs telephony.
     */
    @Override
    public void onCreateTrackMenu(final ContextMenu menu, final int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Saves the first fully visible row (0 when none is) as listIndex, read back by
     * refreshTrackList, plus the list's player state and current index; commit writes
     * synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topPosition == RecyclerView.NO_POSITION) {
                topPosition = 0;
            }
            final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                final SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter the first time, with this activity as context, click listener and menu
     * listener, or hands the current list to the existing one. Then restores the saved scroll and,
     * on a fresh start, plays track 0 when the service is stopped, or paused on a different list;
     * a playing service or this list paused is left alone.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            final TrackListAdapter adapter = new TrackListAdapter(Audio323541.this,
                    Audio323541.this, Audio323541.this,
                    playlist, R.layout.audio_list_row_audio323541);
            recyclerView.setAdapter(adapter);
        } else {
            final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (startPlaybackPending && playlist != null && audioService != null) {
            final boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
            if ((audioService.isStopped()) || (audioService.isPaused() && !isSameList)) {
                playTrack(0);
            }
            startPlaybackPending = false;
        }
    }

    /**
     * The settings file wins, with SEQUENTIAL as its default; valueOf returns a constant or
     * throws, so the list, service and SEQUENTIAL fallbacks apply only when the preferences object
     * is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSettingsPrefs();
        if (preferences != null) {
            String shuffleModeString = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same lookup as getShuffleMode for the repeat mode, with OFF as the stored default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSettingsPrefs();
        if (preferences != null) {
            String repeatModeString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies the mode to this list and to the service's list, reshuffling each when shuffle is
     * turned on, then updates the icon, stores the mode and shows the optional message.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // If the service shares this activity's instance, playlist.shuffle() above has already
            // reordered it, and isSamePlaylist keeps it from being shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.isSamePlaylist(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        final SharedPreferences preferences = getSettingsPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its setter and this list by its field; the mode is stored
     * so the next playlist built or loaded starts with it.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        final SharedPreferences preferences = getSettingsPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * Asks the manager to rebuild the list from the resource arrays: it is seeded with an empty
     * list carrying the storage key, type, modes and owner, and the intent carries the array
     * resource ids, the file name and save-after-expanding. The result arrives as
     * PLAYLIST_EXPANDED or ERROR, both of which stop the spinner started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "net.mivorio.dev594165.app805135.Audio323541.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio323541_PlaylistManager.class);
        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.storageKey = "Audio323541/playlist_805135_594165_323541";
        builder.playlistType = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio323541_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.FILES_RES_ID", R.array.Audio323541_track_files);
        intent.putExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio323541_track_titles);
        intent.putExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio323541_track_descriptions);
        intent.putExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio323541_track_types);
        intent.putExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.FILENAME", "Audio323541_playlist.json");
        intent.putExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    
    /**
     * The view is looked up on first use, so this is safe to call before the control bar exists.
     */
    private void setCurrentTimeText(final String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Pause is shown only while playing this screen's list; in every other case play is shown, so
     * exactly one of the two is visible.
     */
    private void updatePlayControls(final boolean playing) {
        final boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE gets the active tint, SEQUENTIAL the shuffle icon with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int tintColor = activeColor;
            switch (shuffleMode) {
            case SHUFFLE:
                tintColor = activeColor;
                break;
            
            case SEQUENTIAL:
                tintColor = inactiveColor;
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                break;
            
            default:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon with the inactive tint, ONE_TRACK the repeat-one icon, and
     * ALL_TRACKS the repeat icon; both of the latter end with the active tint from the final
     * setColorFilter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int tintColor = activeColor;
            switch (repeatMode) {
            case OFF:
                tintColor = inactiveColor;
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                break;
            
            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                break;
            
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                break;
            
            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Before the menu exists the request is remembered in progressPending, and onCreateOptionsMenu
     * starts the animation.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Also clears a remembered request, so a later menu creation does not start the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * True only when the service is bound and holds a list isSameAs this one.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Looks the seek bar up every time, because onStop drops it. It is enabled only while the
     * service plays this list; then a prepared player sets the maximum to the duration, the
     * position and total time (-1 shows 0:00), and schedules progressUpdater one second ahead
     * while playing. Outside that it is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set only after onStop or playTrack cleared the view reference,
                    // so a broadcast title is not overwritten on every call.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTitle());
                    }
                    final int position = audioService.getPosition();
                    String time = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.formatTime(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(time);

                    String totalTime = "0:00";
                    int totalPosition = audioService.getDuration();
                    if (totalPosition != -1) {
                        totalTime = TimeFormatter.formatTime(totalPosition);
                    }
                    setTotalTimeText(totalTime);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service plays this list; programmatic
                // progress updates pass fromUser false.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.formatTime(progress));
                            }
                        }
                    }
                    
                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // Syncs the play and pause buttons with the player's current state.
                updatePlayControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }
    
    /**
     * Moves the seek bar and time text to the service's position and reposts itself every second
     * while the service plays; it stops rescheduling once playback stops or pauses, and
     * updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        // Update the progress bar
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    @Override
    public void onTrackClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * Asks the manager to load the saved JSON list if it is at most maxAgeMillis old; the result
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("net.mivorio.dev594165.app805135.Audio323541.PlaylistManager.action.LOAD", null,
                this, Audio323541_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.FILENAME", "Audio323541_playlist.json");
        intent.putExtra("net.mivorio.dev594165.app805135.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    
    /**
     * Null is never new; any other URL is new unless it equals lastBadStreamUrl, which is null
     * until set, so all URLs are new then.
     */
    private boolean isNewTrackUrl(String url) {
        return url != null && !url.equals(lastBadStreamUrl);
    }

    /**
     * Static and taking the activity because CacheRefreshTask calls it from its background thread;
     * true only when the cache service is bound and the file at its path for the URL exists.
     */
    static boolean hasCachedFile(final Audio323541 activity, final String url) {
        return activity.cacheService != null && url != null && url.length() > 0
                && new File(activity.cacheService.getPath(url)).exists();
    }
    
    /**
     * Receives a live stream's lookup result and, on the main thread through the handler, replaces
     * the progress dialog with the info dialog. With a non-empty selection the stream name goes
     * under the title after two line breaks, e.g. "Station", blank line, "Jazz", and the shoutcast
     * text lists online state, current and unique listeners, peak, maximum and bitrate on separate
     * lines. Otherwise only the title is set. Artist, album and year are blanked and the
     * description comes from the item.
     */
    void showTrackInfo(final AudioItem audioItem, final FileSelection fileSelection) {
        infoTask = null;
        currentItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (fileSelection != null && fileSelection != FileSelection.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = audioItem.title;
                        if (fileSelection.getName().length() > 0) {
                            trackInfoTitle += newline + newline + fileSelection.getName();
                        }
                        String summary = "";
                        summary += getString(fileSelection.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        summary += newline;
                        summary += getString(R.string.metadata_current_listeners, fileSelection.currentListeners, fileSelection.uniqueListeners);
                        summary += newline;
                        summary += getString(R.string.metadata_peak_listeners, fileSelection.peakListeners);
                        summary += newline;
                        summary += getString(R.string.metadata_max_listeners, fileSelection.maxListeners);
                        summary += newline;
                        summary += getString(R.string.metadata_bitrate, fileSelection.bitrate);
                        trackInfoShoutcast = summary;
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackUrl(audioItem.url);
                }
            });
        }
    }
    
    /**
     * Brings the cache states of the playlist's items in line with the player.
     */
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; every field the task reads goes through this
         * reference.
         */
        Audio323541 activity;
        
        @Override
        protected void onCancelled() {
        }
        
        @Override
        protected void onPostExecute(final Object result) {
            // A cancelled task or no change leaves the list as it is; otherwise all rows are
            // redrawn.
            final Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
        /**
         * Runs off the main thread and checks isCancelled on every item, so onStop's cancel ends
         * the loop early. With the player bound, each cached item loses its pin when its file is
         * gone, queued items start downloading when downloads are allowed, and items marked
         * playing or streaming that are not the service's current track are set to STOPPED. The
         * current track then gets STREAMING, PLAYING or PAUSED from the player. Without the player
         * only the pin check runs.
         */
        @Override
        protected Object doInBackground(final Object[] params) {
            final Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                final boolean storageAvailable = MediaUtils.isExternalStorageReadable();
                final boolean downloadAllowed = MediaUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    final boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, no row is treated as playing, so every
                    // row marked playing or streaming is reset.
                    final AudioItem currentEntry = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackListSize = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackListSize && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            final boolean isPlayingTrack = item.isSameAs(currentEntry);
                            if (activity.cacheService.hasItem(url)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.available && !(storageAvailable && hasCachedFile(activity, url))) {
                                    // Pinned but the cached file is missing, so unpin it
                                    activity.cacheService.setAvailable(url, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.streamInfo.isLive()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingCurrentPlaylist || !isPlayingTrack)) {
                                    // Marked as playing although it is not
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingCurrentPlaylist && isPlayingTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    final int trackListSize = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackListSize && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).available
                                    && !(storageAvailable && hasCachedFile(activity, url))) {
                                // Pinned but the cached file is missing, so unpin it
                                activity.cacheService.setAvailable(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The flag is boxed because the untyped AsyncTask passes an Object to onPostExecute,
            // which casts it back.
            return new Boolean(changed);
        }
    }
}
