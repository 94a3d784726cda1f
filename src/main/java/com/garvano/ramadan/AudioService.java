package com.garvano.ramadan;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. Commands arrive as intents with the actions
 * below; every change is reported as a local broadcast (category DEFAULT) that the playlist screen
 * reads. The playlist's playerState always mirrors the service's state. A file track that the
 * audio cache holds is played from its downloaded copy, and the position of a track with a cache
 * entry is kept there, so that a later play resumes from it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    public static final String ACTION_START = "com.garvano.ramadan.audio.action.START";
    public static final String ACTION_PLAY = "com.garvano.ramadan.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.garvano.ramadan.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.garvano.ramadan.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "com.garvano.ramadan.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.garvano.ramadan.audio.action.NEXT";
    public static final String EXTRA_TRACK_INDEX = "com.garvano.ramadan.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = "com.garvano.ramadan.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.garvano.ramadan.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "com.garvano.ramadan.extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.garvano.ramadan.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "com.garvano.ramadan.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.garvano.ramadan.extra.ERROR_MESSAGE";
    public static final String BROADCAST_STATE_CHANGED = "com.garvano.ramadan.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.garvano.ramadan.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.garvano.ramadan.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.garvano.ramadan.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.garvano.ramadan.broadcast.ERROR";

    /**
     * The running service, so that the playlist manager's callbacks (on its worker thread) can
     * reach it. Null while no service runs.
     */
    private static volatile AudioService instance;

    /**
     * Where the next prepared track starts, in ms; 0 means its stored position, else the start. It
     * is used once and then reset to 0.
     */
    public int startPosition;
    private boolean autoPlay;
    private State state = State.Stopped;
    private Playlist playlist;
    private MediaPlayer player;
    /** The track loaded into the player, which stays set after it stops. */
    private AudioItem currentItem;
    /** Whether the current track is played from its url, not from an asset or a cached copy. */
    private boolean streaming;
    /** The audio cache, bound as the screen binds it; null until it is connected. */
    private AudioCacheApi cache;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            AudioService.this.cache = (AudioCacheApi) ((ServiceBinder<?>) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AudioService.this.cache = null;
        }
    };
    /** A PLAY for a playlist the service does not hold waits here until that playlist is loaded. */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        this.releasePlayer();
        this.unbindService(this.cacheConnection);
        if (instance == this) {
            instance = null;
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_START.equals(action)) {
            // With autoplay on, starting the service resumes the playlist's current track.
            if (this.autoPlay && this.isStopped() && this.playlist != null) {
                this.play(this.playlist.getCurrentIndex());
            }
        } else if (ACTION_PLAY.equals(action)) {
            this.onPlayCommand(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            this.pause();
        } else if (ACTION_STOP.equals(action)) {
            this.stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (this.playlist != null) {
                this.play(this.playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (this.playlist != null) {
                this.play(this.playlist.next(Playlist.AdvanceReason.MANUAL));
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX (the first track when it is -1). A paused track is resumed and a track
     * that is already playing or preparing is left alone. A PLAY naming a playlist the service
     * does not hold sends the playlist's load intent first, and the track plays once the loaded
     * playlist arrives through onPlaylistLoaded.
     */
    private void onPlayCommand(Intent intent) {
        int index = Math.max(intent.getIntExtra(EXTRA_TRACK_INDEX, 0), 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (playlistId != null && loadIntent != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
            this.pendingPlaylistId = playlistId;
            this.pendingTrackIndex = index;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                this.pendingPlaylistId = null;
                this.fail(this.getString(R.string.error_no_playlist));
            }

            return;
        }

        if (this.playlist != null && this.playlist.isCurrentIndex(index) && !this.isStopped()
                && AudioItem.isSameTrack(this.playlist.getAudioItem(index), this.currentItem)) {
            if (this.isPaused()) {
                this.player.start();
                this.setState(State.Playing);
            }

            return;
        }

        this.play(index);
    }

    /**
     * Loads the track at index into a new player and prepares it asynchronously. An asset is
     * opened from the playlist's folder, a file track that the cache holds is played from its
     * downloaded copy while that exists, anything else is given to the player as a URL.
     */
    private void play(int index) {
        AudioItem item = this.playlist != null ? this.playlist.getAudioItem(index) : null;
        if (item == null) {
            return;
        }

        this.releasePlayer();
        this.playlist.setCurrentIndex(index);
        boolean trackChanged = !AudioItem.isSameTrack(item, this.currentItem);
        this.currentItem = item;
        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        this.setState(State.Preparing);
        this.broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, item.title));
        if (trackChanged) {
            this.broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        }

        try {
            if (item.isAsset()) {
                String folder = this.playlist.folder;
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
                AssetFileDescriptor fd = this.getAssets().openFd(path);
                try {
                    this.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
                this.streaming = false;
            } else {
                String path = this.cache != null && item.type == AudioItem.Type.FILE && this.cache.isInCache(item.url)
                        ? this.cache.getPath(item.url) : null;
                this.streaming = path == null || !new File(path).exists();
                this.player.setDataSource(this.streaming ? item.url : path);
            }

            this.player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            this.fail(this.getString(R.string.unable_to_play, item.title));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        this.setState(State.Playing);
        int position = this.startPosition;
        if (position == 0 && this.cache != null) {
            position = this.cache.getItem(this.currentItem.url).progress;
        }
        this.seekTo(position);
        this.startPosition = 0;
    }

    /**
     * Advances as the playlist's repeat mode and shuffle order say; -1 means the end. The finished
     * track's stored position goes back to its start; the player is released first, so that loading
     * the next track does not store the end instead.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        this.releasePlayer();
        this.storePosition(0);
        int index = this.playlist != null ? this.playlist.next(Playlist.AdvanceReason.TRACK_FINISHED) : -1;
        if (index == -1) {
            this.stop();
        } else {
            this.play(index);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        this.fail(this.getString(R.string.unable_to_play, this.currentItem != null ? this.currentItem.title : ""));
        return true;
    }

    /** Stops and reports the error; the screen shows the message as its title. */
    private void fail(String message) {
        this.releasePlayer();
        this.setState(State.Stopped);
        this.broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
        this.stopSelf();
    }

    private void pause() {
        if (this.isPlaying()) {
            this.player.pause();
            this.setState(State.Paused);
            this.storePosition(this.player.getCurrentPosition());
        }
    }

    /** Stops playback; the service ends once no screen is bound to it. */
    private void stop() {
        this.releasePlayer();
        if (!this.isStopped()) {
            this.setState(State.Stopped);
        }

        this.stopSelf();
    }

    /** Releases the player, keeping a prepared track's position first. */
    private void releasePlayer() {
        if (this.player != null) {
            if (this.isPrepared()) {
                this.storePosition(this.player.getCurrentPosition());
            }
            this.player.release();
            this.player = null;
        }
    }

    /** Keeps where the current track is in its cache entry, for a track that has one. */
    private void storePosition(int position) {
        if (this.cache != null && this.currentItem != null && this.cache.hasItem(this.currentItem.url)) {
            this.cache.setItemProgress(this.currentItem.url, position);
        }
    }

    private void setState(State state) {
        this.state = state;
        if (this.playlist != null) {
            this.playlist.playerState = state;
        }

        this.broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name()));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Called by the playlist manager on its worker thread once it has loaded a playlist. */
    static void onPlaylistLoaded(Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(() -> service.playPending(loaded));
        }
    }

    /** Called by the playlist manager on its worker thread once it has expanded a playlist. */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    /** Plays the waiting track when the playlist that arrived is the one the PLAY named. */
    private void playPending(Playlist loaded) {
        if (loaded.id != null && loaded.id.equals(this.pendingPlaylistId) && loaded.isValidIndex(this.pendingTrackIndex)) {
            this.pendingPlaylistId = null;
            this.setPlaylist(loaded);
            this.play(this.pendingTrackIndex);
        }
    }

    public State getState() {
        return this.state;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = this.state;
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** The playback position in ms, -1 when no track is prepared. */
    public int getCurrentPosition() {
        return this.isPrepared() ? this.player.getCurrentPosition() : -1;
    }

    /** The track's length in ms, -1 when no track is prepared. */
    public int getDuration() {
        return this.isPrepared() ? this.player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return this.state == State.Playing;
    }

    /** True while a prepared track is playing or paused. */
    public boolean isPrepared() {
        return this.state == State.Playing || this.state == State.Paused;
    }

    public boolean isPaused() {
        return this.state == State.Paused;
    }

    public boolean isStopped() {
        return this.state == State.Stopped;
    }

    /** True when the current track plays from the network (its url). */
    public boolean isStreaming() {
        return this.streaming;
    }

    /** Moves a prepared track to ms and reports the new position. */
    public void seekTo(int ms) {
        if (this.isPrepared()) {
            this.player.seekTo(ms);
            this.broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
        }
    }

    public String getNowPlayingText() {
        return this.currentItem != null ? this.currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
