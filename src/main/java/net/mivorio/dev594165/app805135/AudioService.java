/*
 * Drives one MediaPlayer through a Playlist. Intents arriving in onStartCommand() choose what to
 * do, playTrack() and playCurrent() load and prepare a track, and the player's prepared,
 * completion and error callbacks carry it on to playing, to the next track or to a stop. The
 * service keeps its PlayerState in state and copies it into the current playlist's playerState on
 * every change. Each state change, new track, title and seek is broadcast to this package. Bound
 * clients read the same state through the public getters, which answer -1 or no_track when nothing
 * is prepared.
 */
package net.mivorio.dev594165.app805135;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a single MediaPlayer. It is both bound (clients read its
 * state through a {@link ServiceBinder}) and started (the play, pause, stop, next and previous
 * actions arrive as intents). Asset tracks are opened from {@code assets/<folder>/<url>}, any
 * other track is streamed from its url. Every change is broadcast to the app's own receivers.
 */
public class AudioService extends Service {
    private static final String TAG = "AudioService";

    private static final String ACTION_START = "net.mivorio.dev594165.app805135.audio.action.START";
    private static final String ACTION_PLAY = "net.mivorio.dev594165.app805135.audio.action.PLAY";
    private static final String ACTION_PAUSE = "net.mivorio.dev594165.app805135.audio.action.PAUSE";
    private static final String ACTION_STOP = "net.mivorio.dev594165.app805135.audio.action.STOP";
    private static final String ACTION_NEXT = "net.mivorio.dev594165.app805135.audio.action.NEXT";
    private static final String ACTION_PREV = "net.mivorio.dev594165.app805135.audio.action.PREV";

    private static final String BROADCAST_STATE_CHANGED = "net.mivorio.dev594165.app805135.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "net.mivorio.dev594165.app805135.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "net.mivorio.dev594165.app805135.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "net.mivorio.dev594165.app805135.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev594165.app805135.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = "net.mivorio.dev594165.app805135.extra.TRACK_INDEX";
    private static final String EXTRA_STATE = "net.mivorio.dev594165.app805135.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "net.mivorio.dev594165.app805135.extra.PLAYER_TYPE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "net.mivorio.dev594165.app805135.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "net.mivorio.dev594165.app805135.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev594165.app805135.extra.ERROR_MESSAGE";

    /** The one player type there is (PlayerType.STREAM), sent with every state change. */
    private static final int PLAYER_TYPE = 0;

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /** The track the START action plays, when auto-start is on. */
    public int startIndex = 0;

    /**
     * Hands this instance to clients that bind; onBind() returns it.
     */
    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    private MediaPlayer player;
    private Playlist playlist;
    /** The item last given to the player; it stays set after a stop, so a replay is no track change. */
    private AudioItem loadedItem;
    private PlayerState state = PlayerState.Stopped;
    /** The loaded item is prepared: the player can start, seek and report its position. */
    private boolean prepared = false;
    private boolean autoStart = false;

    /////////////////////////////////////////////////////////////////////
    //
    //  LIFECYCLE
    //
    /////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate() {
        super.onCreate();

        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Set before the state check, so a later playTrack() on a track paused during
                // preparation can call start() at once.
                prepared = true;
                // A pause that came while preparing keeps the track from starting.
                if(state == PlayerState.Preparing) {
                    mp.start();
                    setState(PlayerState.Playing);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // ONE_TRACK keeps the index, so the same track starts again.
                if(playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED))
                    playCurrent();
                else
                    stop();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.w(TAG, "Player error " + what + "/" + extra);
                fail();
                // Handled: no completion call follows.
                return true;
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action, so no branch runs.
        String action = (intent != null) ? intent.getAction() : null;

        if(ACTION_START.equals(action)) {
            // START plays only after setAutoStart(true) and only when startIndex is in range;
            // otherwise it does nothing.
            if(autoStart && playlist != null && playlist.isValidIndex(startIndex))
                playTrack(startIndex);
        }
        else if(ACTION_PLAY.equals(action)) {
            // Without a TRACK_INDEX extra the current index is used, which lets playTrack() resume
            // a paused track.
            if(playlist != null)
                playTrack(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
        }
        else if(ACTION_PAUSE.equals(action)) {
            // The player itself is paused only while it is playing. From Preparing only the state
            // changes, and Stopped or Paused are left alone.
            if(state == PlayerState.Playing)
                player.pause();
            if(state == PlayerState.Playing || state == PlayerState.Preparing)
                setState(PlayerState.Paused);
        }
        else if(ACTION_STOP.equals(action)) {
            stop();
        }
        else if(ACTION_NEXT.equals(action)) {
            if(playlist != null && playlist.size() > 0) {
                // The return value is ignored: playCurrent() plays whatever index advance() leaves
                // current.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                playCurrent();
            }
        }
        else if(ACTION_PREV.equals(action)) {
            if(playlist != null && playlist.size() > 0) {
                // As with NEXT, playCurrent() loads the chosen track from scratch, even if it was
                // the paused one.
                playlist.previous();
                playCurrent();
            }
        }

        // The system does not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if(player != null) {
            player.release();
            player = null;
        }
        // The state is set directly rather than through setState(), so no broadcast goes out while
        // the service goes away, but the playlist still reads Stopped.
        state = PlayerState.Stopped;
        if(playlist != null)
            playlist.playerState = state;

        super.onDestroy();
    }

    /////////////////////////////////////////////////////////////////////
    //
    //  PLAYBACK
    //
    /////////////////////////////////////////////////////////////////////

    /**
     * Makes the track at index current and plays it. The paused current track resumes instead;
     * an index that is not in the list means the first track.
     */
    private void playTrack(int index) {
        // An out-of-range index falls back to the first track, so 7 in a three-track list plays
        // track 0. The second check returns here when the list is empty.
        if(!playlist.isValidIndex(index))
            index = 0;
        if(!playlist.isValidIndex(index))
            return;

        playlist.setCurrentIndex(index);
        // This is an identity check, not isSameAs(). Only the very object that was loaded resumes;
        // any other item, even one with the same url, is reloaded.
        if(state == PlayerState.Paused && playlist.getCurrentItem() == loadedItem) {
            // Paused before it was prepared: onPrepared starts it.
            if(prepared)
                player.start();
            setState(prepared ? PlayerState.Playing : PlayerState.Preparing);
        }
        else
            playCurrent();
    }

    /**
     * Loads the playlist's current item into the player and prepares it; onPrepared starts it.
     */
    private void playCurrent() {
        // With no list or no current item, playback stops instead of loading anything.
        AudioItem item = (playlist != null) ? playlist.getCurrentItem() : null;
        if(item == null) {
            stop();
            return;
        }

        // reset() returns the player to idle, which setDataSource() needs, and drops any prepared
        // track, so prepared is cleared with it.
        player.reset();
        prepared = false;
        // Compared by identity, so replaying the same item after a stop or an error reloads it
        // without a TRACK_CHANGED broadcast.
        boolean trackChanged = (item != loadedItem);
        loadedItem = item;
        if(trackChanged)
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));

        try {
            if(item.isAsset()) {
                // Assets live under the playlist's folder: folder "rock" with url "a.mp3" opens
                // "rock/a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.url);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                            afd.getLength());
                }
                finally {
                    // The descriptor is closed whether or not setDataSource() succeeded.
                    afd.close();
                }
            }
            else
                player.setDataSource(item.url);

            // Preparing is set before prepareAsync() because onPrepared() starts the track only in
            // that state.
            setState(PlayerState.Preparing);
            Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intent.putExtra(EXTRA_NOW_PLAYING_TEXT, item.title);
            broadcast(intent);

            player.prepareAsync();
        }
        catch(IOException | RuntimeException e) {
            // Catching RuntimeException also covers the IllegalArgumentException or
            // IllegalStateException that setDataSource() can throw. Every failure ends in fail().
            Log.w(TAG, "Unable to play " + item.url, e);
            fail();
        }
    }

    /** Stops playback; the player goes back to idle. */
    private void stop() {
        // Does nothing when already stopped, so repeated stops send no duplicate broadcast.
        // loadedItem is kept.
        if(state != PlayerState.Stopped) {
            player.reset();
            setState(PlayerState.Stopped);
        }
    }

    /** The loaded track can't be played: stop, then tell the screens why. */
    private void fail() {
        // The message names the track by its title. It falls back to the url when the title is
        // null or empty, and to "" when nothing was loaded.
        String title = (loadedItem != null) ? loadedItem.title : null;
        if(title == null || title.length() == 0)
            title = (loadedItem != null) ? loadedItem.url : "";

        // Unlike stop(), this always resets and sends the Stopped state, even when the service is
        // already stopped.
        player.reset();
        setState(PlayerState.Stopped);

        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, title));
        broadcast(intent);
    }

    private void setState(PlayerState newState) {
        // playlist.playerState always mirrors state, so a screen holding the playlist sees the
        // same value as getPlayerState().
        state = newState;
        if(playlist != null)
            playlist.playerState = newState;

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
        broadcast(intent);
    }

    /** Sends to this app's receivers only. */
    private void broadcast(Intent intent) {
        // setPackage() limits delivery to this app, and the DEFAULT category lets filters that
        // declare it match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /////////////////////////////////////////////////////////////////////
    //
    //  CLIENT API
    //
    /////////////////////////////////////////////////////////////////////

    /** When on, the START action plays the track at startIndex. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Sets the list the actions work on (null for none). Playback carries on; the next PLAY
     * takes its track from the new list.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // The list being dropped is marked Stopped so it no longer looks active. Setting the same
        // list again keeps its state.
        if(playlist != null && playlist != newPlaylist)
            playlist.playerState = PlayerState.Stopped;
        playlist = newPlaylist;
        if(playlist != null)
            playlist.playerState = state;
    }

    /** The current item of the list being played, or null. */
    public AudioItem getCurrentItem() {
        return (playlist != null) ? playlist.getCurrentItem() : null;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** True while a track that is not an asset is loaded (streamed from its url). */
    public boolean isStreaming() {
        // Preparing counts too, so a remote track reports streaming before it has started.
        return state != PlayerState.Stopped && loadedItem != null && !loadedItem.isAsset();
    }

    /** True when a track is prepared, playing or paused: its position and duration are known. */
    public boolean isPrepared() {
        // prepared alone is not enough, because it stays true after a stop. The state must also be
        // Playing or Paused.
        return prepared && (state == PlayerState.Playing || state == PlayerState.Paused);
    }

    /** The loaded track's title while it prepares, plays or pauses; otherwise no_track. */
    public String getTitle() {
        // loadedItem survives a stop, so the state check is what switches the title back to
        // no_track.
        if(state != PlayerState.Stopped && loadedItem != null && loadedItem.title != null)
            return loadedItem.title;
        return getString(R.string.no_track);
    }

    /** Playback position in ms, or -1 when no track is prepared. */
    public int getPosition() {
        // A track paused while still preparing is Paused but not prepared, so it answers -1 here.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Track length in ms, or -1 when no track is prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** Moves the prepared track to ms and broadcasts the new position. */
    public void seekTo(int ms) {
        // A seek before preparation is dropped with no broadcast.
        if(isPrepared()) {
            player.seekTo(ms);

            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            // The broadcast carries the requested ms, not a position read back from the player.
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcast(intent);
        }
    }

    /**
     * These getters let clients build intents for onStartCommand() without the private constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a list the mode is not stored, and getRepeatMode() then reports OFF.
        if(playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
