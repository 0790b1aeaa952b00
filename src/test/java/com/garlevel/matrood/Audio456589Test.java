/*
 * Tests one audio screen end to end under Robolectric, using the AudioScreenHost helpers to open
 * it, drive its rows, buttons, menus and dialogs, and check what reaches the player service, the
 * download cache, shared preferences, the ringtone settings and the started intents. Requests to
 * the sample hosts are sent through a default ProxySelector that setUp swaps in.
 * serveTheSampleHosts points it at a loopback server. Until then the proxy field is null and
 * requests go direct. tearDown restores the system selector and resets DataSource, so neither
 * change carries into later tests.
 */
package com.garlevel.matrood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The audio screen Audio456589, whose plain playlist is built from its track arrays: a tone in its
 * assets, an episode at example.com and a radio at radio.example.com. Requests for those hosts go
 * through a proxy, the server on the loopback address that the test starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio456589Test extends AudioScreenHost<Audio456589> {
    /**
     * URL of the second playlist track. setUp registers it with the fake player as 60 s long,
     * which the time assertions such as "1:00" and "0:20" depend on.
     */
    private static final String EPISODE = "http://example.com/audio/episode1.mp3";

    /**
     * Captured when the test instance is built so tearDown can put it back. Otherwise the replaced
     * selector would stay the JVM default for later test classes.
     */
    private final ProxySelector systemProxies = ProxySelector.getDefault();
    /**
     * Null means no proxy. It is volatile because the test thread writes it in serveTheSampleHosts
     * while the selector may be queried from threads that open connections for downloads or status
     * pages.
     */
    private volatile InetSocketAddress proxy;

    /**
     * Hands the host the screen, its playlist manager service and its one asset track, which the
     * host registers with the player as 90 s long.
     */
    public Audio456589Test() {
        super(Audio456589.class, Audio456589_PlaylistManager.class, "Audio456589/tone.wav");
    }

    @Before
    public void setUp() {
        // 60 000 ms duration and a preparation delay of 0, so the episode is ready to play as soon
        // as it is prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE), new MediaInfo(60_000, 0));
        // Every URI gets exactly one route: HTTP through the loopback server once one is set, or
        // NO_PROXY before that.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(proxy == null ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, proxy));
            }

            // Failed connections are ignored here, so the selector offers no other route after one
            // fails.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @After
    public void tearDown() {
        // Puts back the selector captured in the field initializer.
        ProxySelector.setDefault(systemProxies);
        // Resets DataSource state, including the descriptor transform that tagAsset installs.
        DataSource.reset();
    }

    /** Starts a server (see AudioScreenHost.server) and sends the sample hosts' requests to it. */
    private void serveTheSampleHosts(String statusPage, String slowPath) throws IOException {
        // server returns the loopback address as a URI string, and its host and port become the
        // proxy target.
        URI server = URI.create(server(statusPage, slowPath));
        // From here on, requests for the sample hosts reach this server. It answers by path alone:
        // /7.html gets the status page and any other path gets 50 000 bytes of audio.
        proxy = new InetSocketAddress(server.getHost(), server.getPort());
    }

    @Test
    public void itsLaunchOpensThePlainListBuiltFromTheTrackArraysWithoutItsManager() throws Exception {
        // Built directly instead of through open(), so the list and options menu are checked
        // without waiting for a refresh spinner.
        screen = Robolectric.buildActivity(Audio456589.class, launch()).setup().get();
        list = screen.findViewById(R.id.recycler);
        assertEquals(Arrays.asList("Tone", "Episode 1", "Example radio"), titles());
        // The plain list has no refresh item in its options menu.
        assertNull(refresh());
        // Hands every started intent to its service so that started holds all of them before the
        // loop checks them.
        deliver();
        // None of the started intents targets the playlist manager service.
        for (Intent intent : started) {
            assertNotEquals(Audio456589_PlaylistManager.class.getName(), intent.getComponent().getClassName());
        }
        // No playlist file was written, since the list comes from the track arrays.
        assertFalse(app.getFileStreamPath("Audio456589_playlist.json").exists());

        // Audio449753 is the same screen
        Audio449753 twin = Robolectric.buildActivity(Audio449753.class, new Intent()).setup().get();
        // The twin screen, opened with an empty intent, also shows the three tracks and the same
        // title.
        assertEquals(3, ((ListView) twin.findViewById(R.id.recycler)).getAdapter().getCount());
        assertEquals("Audio Tracks", twin.getTitle().toString());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetAndAUrlAndTheStatsOfAStream() throws Exception {
        // Tags the tone's artist and year. The album is null, so that view stays hidden and reads
        // "-" below.
        tagAsset("Audio456589/tone.wav", "Tone Maker", null, "2001");
        // The episode's metadata is keyed by its URL with no headers, which is how the retriever
        // sees a remote source.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE, Collections.emptyMap()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Show");
        // Fields of the status page in order: 7 listeners, 1 meaning on the air, 20 most
        // listeners, 50 limit, 5 unique, 96 kbit/s bitrate, then the current song, as the expected
        // text at the third press shows.
        serveTheSampleHosts("<html><body>7,1,20,50,5,96,A Band - A Song</body></html>", null);
        open(launch());
        // Order of the views read back. A hidden view reads as "-".
        int[] texts = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
                R.id.description_text};

        longPress(0, "Track info");
        // For the asset, the album and stream-stats views are hidden.
        assertEquals(Arrays.asList("Tone", "Tone Maker", "-", "2001", "-", "A short sample track."), trackInfo(texts));
        longPress(1, "Track info");
        assertEquals(Arrays.asList("Episode 1", "-", "The Show", "-", "-", "A sample episode to download."),
                trackInfo(texts));
        longPress(2, "Track info");
        // The radio's title gets the current song appended after a blank line, and its stats fill
        // the stream text.
        assertEquals(Arrays.asList("Example radio\n\nA Band - A Song", "-", "-", "-", "The stream is on the air\n"
                + "Listeners: 7 (5 unique)\nMost listeners: 20\nListener limit: 50\nBitrate: 96 kbit/s",
                "A live sample stream."), trackInfo(texts));

        // a stream whose stats could not be read shows its texts, and is not asked again
        serveTheSampleHosts("Not a status page", null);
        // Pressed twice against a page that cannot be parsed. Both times show only the title and
        // description.
        for (int i = 0; i < 2; i++) {
            longPress(2, "Track info");
            assertEquals(Arrays.asList("Example radio", "-", "A live sample stream."),
                    trackInfo(R.id.title_text, R.id.shoutcast_text, R.id.description_text));
        }
        // One request for the first, parsed page and one for the bad page. The second press
        // against the bad page makes no further request.
        assertEquals(Arrays.asList("/7.html", "/7.html"), requests);
    }

    @Test
    public void aTappedRowPlaysWithTheControlsAndTheTimeBlinkingWhilePaused() throws Exception {
        open(launch());
        // Row 1 is the episode, registered as 60 s.
        row(1).performClick();
        await(() -> player().isPlaying());
        assertEquals("Episode 1", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        // Advances the fake clock 20.5 s; the current time shows whole seconds, 0:20.
        idleFor(20_500);
        assertEquals("0:20", text(R.id.time_current));
        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        // While paused, the time view blinks: after 500 ms it is hidden.
        idleFor(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        // Checks that blinking stops while the screen is stopped and starts again once it is back.
        leaveAndComeBack(time);
        click(R.id.play);
        assertTrue(player().isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());

        // Previous from the episode is the tone in row 0, and next returns to the episode.
        click(R.id.prev);
        await(() -> player().isPlaying() && "Tone".equals(text(R.id.track_title)));
        click(R.id.next);
        await(() -> player().isPlaying() && "Episode 1".equals(text(R.id.track_title)));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Acts as a user drag to 45 000 ms. The player seeks there and the current time reads
        // 0:45.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 45_000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(45_000, player().getPosition());
        assertEquals("0:45", text(R.id.time_current));
        // Stopping clears the track title and shows the play button again.
        shadowOf(screen).clickMenuItem(R.id.stop);
        await(() -> player().isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreStoredAndHandedToThePlayer() throws Exception {
        open(launch());
        row(0).performClick();
        await(() -> player().isPlaying());
        // A single press must keep four places in step: the toast, the stored preference, the
        // player's playlist mode and the checked menu item.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", stored("PLAYLIST_MODE"));
        assertEquals(Playlist.PlayMode.SHUFFLE, player().getPlaylist().playMode);
        assertTrue(checked(R.id.shuffle_mode, R.id.shuffle_mode_on));
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlayMode.SEQUENTIAL, player().getPlaylist().playMode);
        // Turning shuffle off through the menu puts back the plain shuffle icon.
        assertEquals(R.drawable.ic_shuffle_black_24dp, icon(R.id.indicator_shuffle));

        // The first press of repeat selects ONE_TRACK.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", stored("REPEAT_MODE"));
        // 91 000 ms runs past the tone's 90 s end. Because ONE_TRACK is on, the tone is still the
        // one playing instead of the player moving to the episode.
        idleFor(91_000);
        assertTrue(player().isPlaying());
        assertEquals("Tone", player().getCurrentItem().title);
        // The second press moves on to ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getPlaylist().repeatMode);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertTrue(checked(R.id.repeat_mode, R.id.repeat_mode_off));
        assertEquals("OFF", stored("REPEAT_MODE"));
    }

    @Test
    public void shareSendsThePlayersTrackTheCurrentRowOrTheRowsTrack() throws Exception {
        open(launch());
        // Nothing has played yet, so the shared text names no track.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Matrood", sharedText());
        row(1).performClick();
        await(() -> player().isPlaying());
        shadowOf(screen).clickMenuItem(R.id.share);
        // While the episode plays, its title and URL are shared.
        assertEquals("Listening to Episode 1 " + EPISODE, sharedText());
        row(0).performClick();
        await(() -> player().isPlaying() && "Tone".equals(player().getTitle()));
        // After stopping, the share uses the tone's title alone, with no URL.
        shadowOf(screen).clickMenuItem(R.id.stop);
        await(() -> player().isStopped());
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone", sharedText());

        // Sharing from a row's context menu sends that row's track, whatever the player holds.
        longPress(2, "Share");
        assertEquals("Listening to Example radio " + RADIO, sharedText());
    }

    /**
     * Checks the latest dialog's message against the string resource, presses its positive button,
     * then runs the main looper so the work the button posts has run before the test goes on.
     */
    private void confirm(int message) {
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(message), shadowOf(ask).getMessage());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the default sound of this type is set, then checks the content it points to byte
     * for byte against the asset. An IOException is rethrown as an AssertionError so it fails the
     * test.
     */
    private void awaitSound(int type) throws InterruptedException {
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
        try (InputStream asset = app.getAssets().open("Audio456589/tone.wav");
             InputStream copy = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, type))) {
            assertTrue(Arrays.equals(asset.readAllBytes(), copy.readAllBytes()));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void ringtoneNotificationAndAlarmSoundAreSetThroughThePermissionSteps() throws Exception {
        // Mounted external storage is needed before a sound can be saved.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        open(launch());

        // settings may not be written: the user is sent to allow it, then the sound is set
        allowWritingSettings(false);
        // Storage is granted, so only the write-settings step is pending.
        shadowOf(app).grantPermissions(storage);
        longPress(0, "Set as ringtone");
        confirm(R.string.write_settings_permission_request);
        // The positive button started the system's write-settings screen for a result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWritingSettings(true);
        // Returning RESULT_OK after allowing the setting makes the screen finish setting the
        // ringtone.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        awaitSound(RingtoneManager.TYPE_RINGTONE);

        // the storage permission, asked for after its rationale
        shadowOf(app).denyPermissions(storage);
        // Storage is denied with a rationale, so a dialog explains the request before it is made.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
        longPress(0, "Set as notification sound");
        confirm(R.string.file_save_permission_request);
        // The storage request uses code 2, and the grant is fed to the screen's callback directly
        // with that code.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(storage);
        screen.onRequestPermissionsResult(2, new String[] {storage}, new int[] {PackageManager.PERMISSION_GRANTED});
        awaitSound(RingtoneManager.TYPE_NOTIFICATION);

        // both allowed: set at once
        longPress(0, "Set as alarm sound");
        // With both allowed, the sound is set with no dialog.
        awaitSound(RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void theRowMenuDownloadsCancelsPlaysRestartsAndDeletes() throws Exception {
        // The empty status page is unused here. The episode's own path is the slow one, so its
        // download stalls halfway until slowRelease.
        serveTheSampleHosts("", "/audio/episode1.mp3");
        // Registers the file path the cache gives the episode's download as 60 s, so playing from
        // the downloaded copy can prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new AudioCacheMap(null).createFilePath(EPISODE)),
                new MediaInfo(60_000, 0));
        open(launch());
        // A remote track offers download items, while the asset track offers Play alone.
        assertEquals(Arrays.asList("Play", "Download and play", "Download"), rowMenuTitles(1));
        assertEquals(Arrays.asList("Play"), rowMenuTitles(0));
        pickRowMenu(1, "Download");
        // The stalled download holds the item in DOWNLOADING, which lets the test cancel it while
        // it runs.
        await(() -> cache().getItem(EPISODE).state == CacheItem.CacheState.DOWNLOADING);
        pickRowMenu(1, "Cancel download");
        // Lets the stalled response finish so the download can see the cancel and end as
        // CANCELLED.
        slowRelease.countDown();
        await(() -> cache().getItem(EPISODE).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache().isInCache(EPISODE));

        // slowRelease is already counted down, so this download runs without stalling.
        pickRowMenu(1, "Download and play");
        await(() -> player().isPlaying());
        assertTrue(new File(cache().getFilePath(EPISODE)).exists());
        pickRowMenu(1, "Pause");
        await(() -> player().isPaused());
        // A nonzero progress makes the reset to 0 by Restart visible.
        cache().setProgress(EPISODE, 5000);
        pickRowMenu(1, "Restart");
        assertEquals(0, cache().getItem(EPISODE).progress);
        pickRowMenu(1, "Stop");
        await(() -> player().isStopped());
        pickRowMenu(1, "Delete download");
        await(() -> !cache().isInCache(EPISODE));
        assertFalse(new File(cache().getFilePath(EPISODE)).exists());
    }

    @Test
    public void theCacheIsSyncedWithTheFilesWhenTheScreenComesBack() throws Exception {
        open(launch());
        // The episode is marked downloaded but has no file on disk.
        cache().setDownloaded(EPISODE, true);
        String tone = ((AudioItem) list.getAdapter().getItem(0)).url;
        // The tone gets a real file and is marked downloaded.
        downloaded(tone);
        // Leaving and coming back syncs the cache with the files: the episode is dropped and the
        // tone kept.
        controller.pause().stop();
        controller.restart().start().resume();
        await(() -> !cache().isInCache(EPISODE));
        assertTrue(cache().isInCache(tone));

        leaveBeforeConnectingAndComeBack();
    }
}
