/*
 * Drives AudioService under Robolectric the way a screen does: setup registers a duration and a 10
 * ms preparation delay with ShadowMediaPlayer for every track source, creates the service, reads
 * it back through its binder and hands it the playlist built from resources. Each test then sends
 * start commands through the controller and lets time pass with idleFor, so preparation and each
 * track's length can run out. Broadcasts land in the log from the first command on. The last test
 * clears the playlist and checks that a play request brings in the playlist manager service, which
 * loads and later expands the list.
 */
package com.garlevel.matrood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.garlevel.matrood.ServiceHost.idleFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;

/** Playback through the service as a screen binds and starts it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix of the service's extra keys, completed with TRACK_INDEX, PLAYLIST_ID or
     * PLAYLIST_LOAD_INTENT.
     */
    private static final String EXTRA = "com.garlevel.matrood.extra.";
    /**
     * Both sources are registered in setup, 2000 ms and 60000 ms long, so they have to equal track
     * files in the playlist resources.
     */
    private static final String EPISODE = "http://example.com/audio/episode1.mp3";
    private static final String RADIO = "http://radio.example.com/live";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Registered as a field, before setup runs, so it also catches broadcasts sent while the first
     * play command is handled.
     */
    private final BroadcastLog log = new BroadcastLog(context, AudioService.BROADCAST_STATE_CHANGED,
            AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_POSITION_CHANGED,
            AudioService.BROADCAST_TRACK_CHANGED, AudioService.BROADCAST_ERROR);
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Raised before each start command, so every command carries a new id.
     */
    private int startId;

    @Before
    public void bindWithTheScreensPlaylist() throws IOException {
        // The host's player needs every data source registered: a second of tone, two seconds of
        // episode, a minute of radio, each prepared in 10 ms.
        try (AssetFileDescriptor tone = context.getAssets().openFd("Audio456589/tone.wav")) {
            // Tone: 1000 ms long, prepared after 10 ms; try-with-resources closes the descriptor
            // once it is registered.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tone), new MediaInfo(1000, 10));
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE), new MediaInfo(2000, 10));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RADIO), new MediaInfo(60000, 10));

        // Only created, never started here: the service runs bound until a test sends it commands.
        controller = Robolectric.buildService(AudioService.class).create();
        service = (AudioService) ((ServiceBinder) controller.get().onBind(new Intent())).service.get();
        service.setPlaylist(screenPlaylist());
    }

    /**
     * Builds a new playlist from four parallel resource arrays on each call; the key must be set
     * before fromResources.
     */
    private Playlist screenPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.key = "Audio456589/playlist_875570_391844_456589";
        return expander.fromResources(context, R.array.Audio456589_track_files, R.array.Audio456589_track_titles,
                R.array.Audio456589_track_descriptions, R.array.Audio456589_track_types).build();
    }

    private void start(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private void play(int index) {
        start(new Intent(service.playAction()).putExtra(EXTRA + "TRACK_INDEX", index));
    }

    @Test
    public void aTrackPausedWhilePreparingIsPausedWhenPrepared() {
        // Track 1 is the episode, as the "Episode 1" broadcast below shows.
        play(1);
        // Pause arrives while the player is still preparing.
        start(new Intent(service.pauseAction()));
        idleFor(10);
        // No Playing state sits between Preparing and Paused, so the pause held once preparation
        // ended.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Episode 1", "STATE_CHANGED Preparing",
                "STATE_CHANGED Paused"), log.drain());
        // The track is prepared now, so playing it again starts at once.
        play(1);
        assertTrue(service.isPlaying());
    }

    @Test
    public void theEndOfATrackPlaysTheNextUntilTheEndOfTheList() {
        play(1);
        idleFor(10);
        // The episode's 2000 ms run out and the service moves to the radio at index 2.
        idleFor(2000);
        assertEquals(2, service.getPlaylist().currentIndex());
        idleFor(10);
        assertTrue(service.isPlaying() && service.isStreaming());
        // After the radio's 60000 ms, index 2 is the last track, so the service stops and keeps
        // that index.
        idleFor(60000);
        assertTrue(service.isStopped());
        assertEquals(2, service.getPlaylist().currentIndex());
    }

    @Test
    public void thePlaylistManagersHandTheirPlaylistToTheService() throws Exception {
        // Written to a file for the manager to load; its id tells the service which playlist the
        // request means.
        Playlist saved = screenPlaylist();
        new Playlist.PlaylistFile(saved).save(context, "Audio456589_playlist.json");
        // The service now holds no playlist, so the play request below cannot be served from it.
        service.setPlaylist(null);
        BroadcastLog managerLog = new BroadcastLog(context, "com.garlevel.matrood.Audio456589.PlaylistManager.broadcast.PLAYLIST_LOADED",
                "com.garlevel.matrood.Audio456589.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

        // A play request for a playlist the service doesn't hold has the playlist's manager load
        // it, and plays the track once the manager hands it over.
        Intent load = Audio456589_PlaylistManager.createLoadIntent(context, "Audio456589_playlist.json");
        // The PendingIntent wraps the manager's load intent; the service fires it because it lacks
        // playlist saved.id.
        start(new Intent(service.playAction()).putExtra(EXTRA + "TRACK_INDEX", 2).putExtra(EXTRA + "PLAYLIST_ID", saved.id)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        // The manager is built from the intent the service started, then created and sent that
        // command.
        ServiceController<Audio456589_PlaylistManager> manager = Robolectric.buildService(Audio456589_PlaylistManager.class,
                shadowOf(context).getNextStartedService()).create().startCommand(0, 1);
        // Waits up to ten seconds for the manager's first broadcast, since loading may run on a
        // worker thread.
        managerLog.next();
        idleFor(10);
        assertSame(Audio456589_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertTrue(service.isPlaying());
        // The track at index 2 is the radio stream.
        assertEquals("Example radio", service.getTitle());

        // Its expansion matches the playlist playing and replaces it, keeping the track.
        String extra = "com.garlevel.matrood.PlaylistManager.extra.";
        // Start id 2, because the load request above used 1.
        manager.withIntent(new Intent("com.garlevel.matrood.Audio456589.PlaylistManager.action.EXPAND")
                .putExtra(extra + "FILES_RES_ID", R.array.Audio456589_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Audio456589_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio456589_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio456589_track_types)).startCommand(0, 2);
        managerLog.next();
        Playlist expanded = Audio456589_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, service.getPlaylist());
        // The expanded list took over the service but kept track 2 current, and playback went on.
        assertEquals(2, expanded.currentIndex());
        assertTrue(service.isPlaying());
    }
}
