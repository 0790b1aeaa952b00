package com.garlevel.matrood;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The app's playback service. The audio screens bind to it, hand it their playlist and start it
 * with the play, pause, stop, previous and next actions; it plays the playlist's items with a
 * MediaPlayer (assets from the playlist's folder, downloads from their file, files and streams by
 * address), moves on when a track ends by the playlist's play and repeat modes, skips items that
 * fail to play, and tells the screens what it does through local broadcasts and a notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.garlevel.matrood.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_PREFIX = PREFIX + "extra.";

    /** The created service, which the playlist managers' hooks hand new playlists to. */
    private static volatile AudioService running;

    /** Consecutive items that failed to play; a request of the user resets it. */
    public int errorCount;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer player;
    /**
     * Sent with every state broadcast; a start intent without PLAYER_TYPE keeps the last one.
     */
    private int playerType;
    /**
     * Set while a play request waits for its playlist, and cleared once takeUpPlaylist plays it.
     */
    private boolean playOnStart;
    /** A pause asked while the track prepares: it is paused, not started, when prepared. */
    private boolean pauseWhenPrepared;
    /**
     * The id of the playlist a play request waits for; null when none is awaited.
     */
    private String pendingPlaylistId;
    /**
     * The track asked for with that playlist; -1 plays the playlist's current item.
     */
    private int pendingIndex = -1;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Main-looper handler, so playlists handed over from worker threads are taken up on the main
     * thread with all other state changes.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Cleared again in onDestroy, so takeUp only posts to a live service. The channel is
        // created before any startForeground posts on it.
        running = this;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                "audio_player", getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public void onDestroy() {
        running = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            // A restart without an intent does nothing. START_NOT_STICKY keeps the system from
            // restarting the service after it is killed.
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another screen's playlist: its manager loads it, and onPlaylistLoaded plays it.
                loadPlaylist(playlistId, index, intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT"));
            } else if (state == PlayerState.Paused && (index < 0 || AudioItem.isSameTrack(playlist.itemAt(index), currentItem))) {
                // The paused track resumes when it is asked for again. The screens share the playlist
                // and move its current index before they ask, so the track is compared, not the index.
                player.start();
                setState(PlayerState.Playing);
            } else if (playlist != null) {
                // Without an index the current item plays. Example: a current index of -1 becomes
                // 0.
                play(index >= 0 ? index : Math.max(playlist.currentIndex(), 0));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            } else if (state == PlayerState.Preparing) {
                // A pause in Paused or Stopped does nothing.
                pauseWhenPrepared = true;
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
            // stop() runs first, so the player is released and Stopped is sent before the service
            // ends.
            stopSelf();
        } else if (playlist != null && ACTION_PREVIOUS.equals(action)) {
            // The playlist moves first, and the service plays wherever it lands.
            playlist.previous();
            play(playlist.currentIndex());
        } else if (playlist != null && ACTION_NEXT.equals(action)) {
            // Next advances with MANUAL, as onError does; only onCompletion passes COMPLETED.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            play(playlist.currentIndex());
        }
        return START_NOT_STICKY;
    }

    private void loadPlaylist(String playlistId, int index, PendingIntent loadIntent) {
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        // Makes takeUpPlaylist start the track once the playlist arrives.
        playOnStart = true;
        // Without a load intent, the request waits until a manager hands over a playlist with this
        // id.
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent drops the wait, so a later playlist with that id is not
                // taken as awaited.
                pendingPlaylistId = null;
            }
        }
    }

    static void onPlaylistLoaded(Playlist loaded) {
        takeUp(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        takeUp(expanded);
    }

    /** Called on a manager's worker thread; the running service takes the playlist up on its own. */
    private static void takeUp(final Playlist newPlaylist) {
        // running is read once into a local, so an onDestroy meanwhile cannot null it between the
        // check and the post. A playlist that arrives while no service runs is dropped.
        final AudioService service = running;
        if (service != null && newPlaylist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takeUpPlaylist(newPlaylist);
                }
            });
        }
    }

    /**
     * A playlist that a play request waits for is played at the requested track. One that matches
     * the playlist being played replaces it, keeping the current track.
     */
    private void takeUpPlaylist(Playlist newPlaylist) {
        if (newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            playlist = newPlaylist;
            if (playOnStart) {
                playOnStart = false;
                play(pendingIndex >= 0 ? pendingIndex : Math.max(newPlaylist.currentIndex(), 0));
            }
        } else if (playlist != null && playlist.matches(newPlaylist) && !playlist.isEqual(newPlaylist)) {
            // The current item is looked up in the new list, so the index follows the track and
            // not its old position. Playback itself is not touched.
            int index = currentItem != null ? newPlaylist.indexOf(currentItem) : -1;
            // A track missing from the new list leaves that list's own current index.
            if (newPlaylist.isValidIndex(index)) {
                newPlaylist.setCurrent(index);
            }
            // The new playlist takes over the player's state.
            newPlaylist.playerState = state;
            playlist = newPlaylist;
        }
    }

    private void play(int index) {
        // No playlist or an invalid index leaves the current playback as it is.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // Only one MediaPlayer exists at a time. Callbacks from earlier players are ignored by the
        // mp == player checks.
        releasePlayer();
        // A pause asked for the previous track must not carry over.
        pauseWhenPrepared = false;
        playlist.setCurrent(index);
        currentItem = playlist.itemAt(index);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getTitle()));
        // Set before prepareAsync, since onPrepared acts only in this state.
        setState(PlayerState.Preparing);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // The platform lets the descriptor be closed once setDataSource returns.
                try (AssetFileDescriptor asset = getAssets().openFd(Playlist.assetPath(playlist.folder, currentItem.url))) {
                    player.setDataSource(asset);
                }
            } else {
                // A track downloaded to the cache file that the screens select plays from its file.
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                // A track counts as downloaded only while its file exists; otherwise its address
                // is played.
                String file = cache != null && cache.isInCache(currentItem.url) ? cache.getFilePath(currentItem.url) : "";
                player.setDataSource(new File(file).exists() ? file : currentItem.url);
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            // A failed source goes through onError, so it counts and skips like a playback error.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp == player && state == PlayerState.Preparing) {
            // A track that prepares resets the run of failures.
            errorCount = 0;
            if (!pauseWhenPrepared) {
                mp.start();
            }
            // A paused track stays prepared but not started, so a later play resumes it with
            // start().
            setState(pauseWhenPrepared ? PlayerState.Paused : PlayerState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Only the current player's end moves on.
        if (mp != player) {
            return;
        }
        // advance applies the play and repeat modes; false ends playback.
        if (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.currentIndex());
        } else {
            stop();
        }
    }

    /** Reports the failure and skips to the next item, until every item has failed in a row. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        if (mp != player) {
            return true;
        }
        errorCount++;
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
                getString(R.string.unable_to_play_track, getTitle())));
        // Example: with 3 items that all fail, the third failure brings errorCount to 3 and
        // playback stops instead of cycling forever.
        if (errorCount < playlist.size() && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            play(playlist.currentIndex());
        } else {
            stop();
        }
        return true;
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType));
        // Stopped drops the notification and the foreground state. Every other state posts it
        // again, which keeps playback running in the background.
        if (newState == PlayerState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(R.id.audio_player_notification, notification());
        }
    }

    /** The now-playing text; a tap opens the playlist's screen with the extra fromNotification. */
    private Notification notification() {
        Notification.Builder builder = new Notification.Builder(this, "audio_player")
                .setContentTitle(getTitle())
                .setSmallIcon(android.R.drawable.ic_media_play);
        // notification() reads the playlist, so every state but Stopped needs one.
        if (playlist.className != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent().setClassName(this, playlist.className)
                    .putExtra("fromNotification", true), PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replaces the playlist without touching the player; the current track keeps playing.
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getState() {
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

    public boolean isStreaming() {
        return hasTrack() && currentItem.source.isLive();
    }

    /** Whether a track is prepared, playing or paused. */
    public boolean hasTrack() {
        // Preparing counts as no track, so duration and position are never asked of an unprepared
        // player.
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    /** The now-playing text: the current item's title, or its address when it has none. */
    public String getTitle() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    /** The track's length in milliseconds, or -1 without a track. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    /** The playback position in milliseconds, or -1 without a track. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            // Sent with the requested position; MediaPlayer's seek completes later.
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }

    /** Whether a track that a play request waits for starts when its playlist arrives. */
    public void setPlayOnStart(boolean playOnStart) {
        this.playOnStart = playOnStart;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Kept as the default that getDefaultRepeatMode reports, and applied to the current
        // playlist if there is one.
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getDefaultRepeatMode() {
        return repeatMode;
    }

    public Playlist.PlayMode getDefaultPlaylistMode() {
        // SEQUENTIAL when no playlist is held.
        return playlist != null ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
    }

    public String playAction() {
        return ACTION_PLAY;
    }

    public String pauseAction() {
        return ACTION_PAUSE;
    }

    public String stopAction() {
        return ACTION_STOP;
    }

    public String prevAction() {
        return ACTION_PREVIOUS;
    }

    public String nextAction() {
        return ACTION_NEXT;
    }
}
