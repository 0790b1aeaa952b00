/*
 * Drives the audio screen through its user-facing features, each test from a fresh launch, and
 * checks the results on its views, its player, its stored settings, its cache, its notification
 * and the media store. Most tests first persist a playlist with savePlaylist; with none saved, the
 * screen's manager expands the default track arrays into the four rows Intro, Chime, Example jazz
 * radio and Example radio, which later tests reach by index. Time texts follow TimeFormatter, so
 * idle times are chosen to land on whole seconds. Tests that wait on background work poll with
 * await instead of asserting straight away.
 */
package com.garlevel.matrood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * The audio screen Audio452923 run as the host runs it: opened by its launch intent, its services
 * bound and started, every intent it starts handed to a service created once; servers on the
 * loopback address stand in for a stream's server and a podcast's host.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio452923Test extends AudioScreenHost<Audio452923> {

    public Audio452923Test() {
        // The screen class, its playlist manager and the two assets named by the default Intro and
        // Chime rows.
        super(Audio452923.class, Audio452923_PlaylistManager.class, "Audio452923/intro.wav", "Audio452923/chime.wav");
    }

    /** Saves the playlist the screen then loads, each track as url, title, description and type. */
    private static void savePlaylist(String[]... tracks) throws IOException {
        // The same expander type the screen's manager uses, so the saved file has the shape the
        // screen loads.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.key = "Audio452923/playlist_875570_391844_452923";
        // The expander takes one array per field, so the rows are turned into columns: two tracks
        // {url1, title1, desc1, type1} and {url2, ...} give columns[0] = {url1, url2}, columns[1]
        // = {title1, title2}, and so on.
        String[][] columns = new String[4][tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            for (int c = 0; c < 4; c++) {
                columns[c][i] = tracks[i][c];
            }
        }
        // The file name is the one the first test finds written after a fresh expansion, so a
        // saved list replaces the default rows on the next launch.
        new Playlist.PlaylistFile(expander.expand(columns[0], columns[1], columns[2], columns[3]).build())
                .save(RuntimeEnvironment.getApplication(), "Audio452923_playlist.json");
    }

    @Test
    public void theListIsExpandedWithTheSpinnerSavedAndLoadedFromItsFile() throws Exception {
        // Built directly rather than through open, because this first launch must find no saved
        // playlist and so expand the default tracks.
        screen = Robolectric.buildActivity(Audio452923.class, launch()).setup().get();
        list = screen.findViewById(R.id.recycler);

        // no saved playlist: its manager expands the track arrays, the spinner running meanwhile
        await(() -> refresh().isActionViewExpanded());
        // Waiting first for the spinner to show matters: without it, this wait could pass before
        // the expansion had even begun.
        await(() -> !refresh().isActionViewExpanded());
        // The default order that the other tests rely on when they pick rows by index.
        assertEquals(Arrays.asList("Intro", "Chime", "Example jazz radio", "Example radio"), titles());
        assertTrue(app.getFileStreamPath("Audio452923_playlist.json").exists());

        // A refresh expands the spinner at once, with no wait, and rebuilds the list without
        // adding rows, so four rows remain.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh().isActionViewExpanded());
        await(() -> !refresh().isActionViewExpanded());
        assertEquals(4, list.getAdapter().getCount());

        // a saved playlist is loaded, not expanded
        savePlaylist(new String[] {"chime.wav", "Saved chime", "Saved before", "file"});
        // Only intents started after this point are checked, so the expansion from the first
        // launch does not count.
        int before = started.size();
        open(launch());
        assertEquals(Arrays.asList("Saved chime"), titles());
        for (Intent intent : started.subList(before, started.size())) {
            // No EXPAND action means the saved file was loaded and the track arrays were not
            // expanded again.
            assertFalse(intent.getAction(), intent.getAction().endsWith("EXPAND"));
        }
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowThePlayer() throws Exception {
        open(launch());
        row(0).performClick();
        await(() -> player().isPlaying());
        assertEquals("Intro", text(R.id.track_title));
        // TimeFormatter prints "1:30" for 90 whole seconds (90000 to 90999 ms), so Intro ends
        // before the 91 seconds idled by the repeat test.
        assertEquals("1:30", text(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Playing", text(row(0), R.id.row_state));
        // 30500 ms is 30 whole seconds: 30 / 60 = 0 minutes and 30 % 60 = 30, giving "0:30".
        idleFor(30_500);
        assertEquals("0:30", text(R.id.time_current));

        // paused, the time blinks every half second
        click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // Each half second of pause flips the current time between invisible and visible.
        idleFor(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idleFor(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        leaveAndComeBack(time);
        idleFor(500);
        // After the screen is left and shown again, Play must still leave the time visible, and a
        // further second of playing shows that the blinking stopped.
        click(R.id.play);
        assertTrue(player().isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        idleFor(1000);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.next);
        await(() -> player().isPlaying() && "Chime".equals(text(R.id.track_title)));
        click(R.id.prev);
        await(() -> player().isPlaying() && "Intro".equals(text(R.id.track_title)));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Called with fromUser true, as a drag would, and with the progress in milliseconds; 60000
        // ms is 1 minute 0 seconds, which formats as "1:00".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60_000, true);
        // The player's position and the time text are checked only after the main looper runs the
        // work this change posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(60_000, player().getPosition());
        assertEquals("1:00", text(R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.stop);
        // Stopping clears the title and the row state and shows 0 ms as "0:00", not the last
        // position.
        await(() -> player().isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("", text(row(0), R.id.row_state));
    }

    @Test
    public void shuffleAndRepeatSwitchAreStoredAndLeadThePlayer() throws Exception {
        open(launch());
        row(0).performClick();
        await(() -> player().isPlaying());

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The mode is checked in three places: stored under PLAYLIST_MODE, held by the player's
        // playlist, and shown as the checked menu item.
        assertEquals("SHUFFLE", stored("PLAYLIST_MODE"));
        assertEquals(Playlist.PlayMode.SHUFFLE, player().getPlaylist().playMode);
        assertTrue(checked(R.id.shuffle_mode, R.id.shuffle_mode_on));
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", stored("PLAYLIST_MODE"));
        assertTrue(checked(R.id.shuffle_mode, R.id.shuffle_mode_off));
        assertEquals(R.drawable.ic_shuffle_black_24dp, icon(R.id.indicator_shuffle));

        // Each press of the repeat indicator moves one step, from ONE_TRACK to ALL_TRACKS to OFF;
        // the icons show that ALL_TRACKS and OFF share an image.
        String[][] cycle = {{"Repeating the current track", "ONE_TRACK"}, {"Repeating all tracks", "ALL_TRACKS"},
                {"Repeat is off", "OFF"}};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < cycle.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(cycle[i][0], ShadowToast.getTextOfLatestToast());
            assertEquals(cycle[i][1], stored("REPEAT_MODE"));
            assertEquals(icons[i], icon(R.id.indicator_repeat));
        }

        // repeating the current track, the player plays it again when it ends
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertTrue(checked(R.id.repeat_mode, R.id.repeat_mode_single));
        // 91 seconds runs past Intro's end (its total reads "1:30"), so the player still playing
        // index 0 shows the track was started again.
        idleFor(91_000);
        assertTrue(player().isPlaying());
        assertEquals(0, player().getPlaylist().currentIndex());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        // With repeat off, the same wait lets the track end and the playlist move on to index 1.
        idleFor(91_000);
        assertEquals(1, player().getPlaylist().currentIndex());
    }

    @Test
    public void shareSendsTheNowPlayingTextOrTheRowsTrack() throws Exception {
        open(launch());
        shadowOf(screen).clickMenuItem(R.id.share);
        // With nothing played yet the text names the app; once a track plays it names that track
        // instead.
        assertEquals("Listening to Matrood", sharedText());

        row(0).performClick();
        await(() -> player().isPlaying());
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Intro", sharedText());

        longPress(3, "Share");
        // A row's share uses that row's title followed by its stream URL, here the last default
        // row.
        assertEquals("Listening to Example radio " + RADIO, sharedText());
    }

    /** The track info dialog once it shows: its title, stream and description texts, "-" for a hidden one. */
    private List<String> trackInfo() throws InterruptedException {
        // Title, stream stats, description and artist: the fields that the stream and the plain
        // track both show.
        return trackInfo(R.id.title_text, R.id.shoutcast_text, R.id.description_text, R.id.artist_text);
    }

    @Test
    public void trackInfoShowsTheStreamsStatsOrTheTracksTexts() throws Exception {
        // Parsed by TrackDataFetcher once the tags are stripped: 12 current listeners, status 1,
        // 30 peak, 100 max, 9 unique, 128 kbit/s and the song title.
        String live = server("<html><body>12,1,30,100,9,128,Some Band - Some Song</body></html>");
        // Without its tags this body splits into one field, fewer than seven, so the fetcher
        // reports NOT_A_STATUS_PAGE.
        String gone = server("<html><body>Not a status page</body></html>");
        savePlaylist(new String[] {live + "/live", "Live radio", "On the air", "stream"},
                new String[] {gone + "/live", "Gone radio", "Off the air", "stream"},
                new String[] {"intro.wav", "Intro", "A short sample track.", "file"});
        tagAsset("Audio452923/intro.wav", "Sample Band", "Samples", "1999");
        open(launch());

        longPress(0, "Track info");
        // The progress dialog shows while the lookup runs in the background; trackInfo then waits
        // for the dialog with the results.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The title gains the song name after a blank line, and each stats line comes from a
        // parsed field: status 1 is on the air, 12 with 9 unique, peak 30, limit 100, 128 kbit/s.
        assertEquals(Arrays.asList("Live radio\n\nSome Band - Some Song", "The stream is on the air\nListeners: 12 (9 unique)"
                + "\nMost listeners: 30\nListener limit: 100\nBitrate: 128 kbit/s", "On the air", "-"), trackInfo());

        // a stream whose stats could not be read shows its texts, and is not asked again
        longPress(1, "Track info");
        assertEquals(Arrays.asList("Gone radio", "-", "Off the air", "-"), trackInfo());
        longPress(1, "Track info");
        assertEquals(Arrays.asList("Gone radio", "-", "Off the air", "-"), trackInfo());
        // One status page request to each server: the second lookup of the failed stream fetched
        // nothing.
        assertEquals(Arrays.asList("/7.html", "/7.html"), requests);

        // an asset shows its tags
        longPress(2, "Track info");
        // The artist, album and year of the asset are the tags TrackInfo reads, after those
        // tagAsset wrote.
        assertEquals(Arrays.asList("Intro", "-", "A short sample track.", "Sample Band", "Samples", "1999"), trackInfo(
                R.id.title_text, R.id.shoutcast_text, R.id.description_text, R.id.artist_text, R.id.album_text, R.id.year_text));
    }

    @Test
    public void aTrackIsSetAsRingtoneThroughThePermissionSteps() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Denied first, so that the screen has to ask before it may write the system settings.
        allowWritingSettings(false);
        savePlaylist(new String[] {"intro.wav", "Intro", "", "file"}, new String[] {"gone.wav", "Gone", "", "file"});
        String service = "com.garlevel.matrood.SetRingtoneService.";
        // filtered as the screens filter the service's answers
        BroadcastLog log = new BroadcastLog(app, service + "RINGTONE_SET", service + "ERROR");
        open(launch());
        longPress(0, "Set as ringtone");

        // first the system settings may be written, then the sound stored
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), shadowOf(ask).getMessage());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings screen opens for this app's own package.
        assertEquals("package:com.garlevel.matrood", settings.getDataString());
        allowWritingSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Only after the settings result comes back does the screen ask for storage, with request
        // code 1 for a ringtone.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});

        // The copy is made in the background, so the test waits until the default ringtone has
        // been set.
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertEquals(ringtone, log.next().getParcelableExtra(service + "RINGTONE_URI"));
        try (InputStream asset = app.getAssets().open("Audio452923/intro.wav");
             InputStream copy = app.getContentResolver().openInputStream(ringtone);
             Cursor entry = app.getContentResolver().query(ringtone, new String[] {MediaStore.MediaColumns.RELATIVE_PATH,
                     MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null)) {
            // The stored sound must match the asset byte for byte, and its entry must sit in the
            // ringtones folder marked as a ringtone.
            assertTrue(Arrays.equals(asset.readAllBytes(), copy.readAllBytes()));
            assertTrue(entry.moveToFirst());
            assertEquals(Environment.DIRECTORY_RINGTONES, entry.getString(0));
            assertEquals(1, entry.getInt(1));
        }

        // a track that can't be copied leaves no entry behind
        longPress(1, "Set as alarm sound");
        // The permissions are already given, so the request goes straight on and only the
        // service's intents have to be delivered.
        deliver();
        assertEquals(service + "ERROR", log.next().getAction());
        try (Cursor entries = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // Still only the ringtone's entry: the failed copy added no second entry.
            assertEquals(1, entries.getCount());
        }
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void theRowMenuDownloadsPlaysCancelsAndDeletes() throws Exception {
        String host = server("");
        // Both episodes are served by one local host; slow.mp3 holds its answer until slowRelease
        // is counted down.
        String episode = host + "/episode.mp3";
        savePlaylist(new String[] {episode, "Episode", "A podcast episode", "file"},
                new String[] {host + "/slow.mp3", "Long episode", "A long one", "file"},
                new String[] {RADIO, "Example radio", "A live sample stream.", "stream"});
        // Media info is given both for the URL and for the path of its cached file, so the player
        // can prepare either source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(episode), new MediaInfo(60_000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new AudioCacheMap(null).createFilePath(episode)),
                new MediaInfo(60_000, 0));
        open(launch());
        // A file row offers download entries; a stream row offers Play alone.
        assertEquals(Arrays.asList("Play", "Download and play", "Download"), rowMenuTitles(0));
        assertEquals(Arrays.asList("Play"), rowMenuTitles(2));

        pickRowMenu(0, "Download and play");
        await(() -> player().isPlaying());
        assertTrue(new File(cache().getFilePath(episode)).exists());
        assertEquals("Episode", text(R.id.track_title));
        assertEquals(Arrays.asList("Pause", "Stop", "Restart", "Delete download"), rowMenuTitles(0));
        pickRowMenu(0, "Pause");
        await(() -> player().isPaused());
        idleFor(1000);
        // A stored progress of 5000 ms, so that Restart can be seen to set both the player and the
        // cache back to 0.
        cache().setProgress(episode, 5000);
        pickRowMenu(0, "Restart");
        assertEquals(0, player().getPosition());
        assertEquals(0, cache().getItem(episode).progress);
        pickRowMenu(0, "Play");
        await(() -> player().isPlaying());
        pickRowMenu(0, "Stop");
        await(() -> player().isStopped());

        // its server unreachable, the downloaded track plays from its file
        ShadowMediaPlayer.addException(DataSource.toDataSource(episode), new IOException("unreachable"));
        row(0).performClick();
        await(() -> player().isPlaying());
        assertEquals("Episode", player().getTitle());
        pickRowMenu(0, "Stop");

        pickRowMenu(0, "Delete download");
        // Deleting runs in the background, so the test waits until the cache drops the entry
        // before checking the file.
        await(() -> !cache().isInCache(episode));
        assertFalse(new File(cache().getFilePath(episode)).exists());
        assertEquals(Arrays.asList("Play", "Download and play", "Download"), rowMenuTitles(0));

        pickRowMenu(1, "Download");
        String slow = host + "/slow.mp3";
        // The cancel is picked while the download is running, since the slow server has not
        // answered yet.
        await(() -> cache().getItem(slow).state == CacheItem.CacheState.DOWNLOADING);
        pickRowMenu(1, "Cancel download");
        // The server is released only after the cancel, so the download ends as CANCELLED and not
        // as downloaded.
        slowRelease.countDown();
        await(() -> cache().getItem(slow).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache().isInCache(slow));
        assertFalse(player().isPlaying());
    }

    @Test
    public void theNotificationShowsTheTrackOpensTheScreenAndGoesWithStop() throws Exception {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        open(launch());
        row(0).performClick();
        await(() -> player().isPlaying());
        Notification note = shadowOf(notifications).getNotification(R.id.audio_player_notification);
        assertEquals("Intro", shadowOf(note).getContentTitle());
        note.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Audio452923.class.getName(), opened.getComponent().getClassName());
        // The opened screen gets a fromNotification flag, set to true.
        assertTrue(opened.getBooleanExtra("fromNotification", false));

        // the list now loaded from its file, a paused track's notification opens the screen too
        open(launch());
        row(1).performClick();
        await(() -> player().isPlaying() && "Chime".equals(player().getTitle()));
        click(R.id.pause);
        note = shadowOf(notifications).getNotification(R.id.audio_player_notification);
        assertEquals("Chime", shadowOf(note).getContentTitle());
        // The intent is read rather than sent, since the notification of a paused track must still
        // open this screen.
        assertEquals(Audio452923.class.getName(), shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());

        shadowOf(screen).clickMenuItem(R.id.stop);
        await(() -> player().isStopped());
        // The notification goes as soon as playback stops.
        assertNull(shadowOf(notifications).getNotification(R.id.audio_player_notification));
    }

    @Test
    public void settingASoundIsRefusedAsTheScreenRules() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(launch());
        longPress(0, "Set as notification sound");
        // Storage is granted but not mounted, so the request is refused before any dialog.
        assertEquals("Unable to set the notification sound: no storage is available", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        longPress(3, "Set as alarm sound");
        // A live stream can't become a sound, even when storage is ready.
        assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());

        // declining to let settings be written drops the request
        allowWritingSettings(false);
        longPress(0, "Set as alarm sound");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After a No, nothing is started and no permission is asked for.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertNull(shadowOf(screen).getLastRequestedPermission());
        allowWritingSettings(true);

        // a refused storage permission sets nothing
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        longPress(0, "Set as alarm sound");
        // Request code 3 for an alarm sound, where a ringtone uses 1.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        deliver();
        // No intent started in this test went to the service that sets sounds.
        for (Intent intent : started) {
            assertFalse(SetRingtoneService.class.getName().equals(intent.getComponent().getClassName()));
        }

        // without a phone there is no ringtone to set
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone type, the menu lists no ringtone entry.
        assertTrue(row(0).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            assertFalse("Set as ringtone".equals(menu.getListView().getAdapter().getItem(i).toString()));
        }
    }

    @Test
    public void autoplayOfTheLaunchIntentStartsAStoppedPlayerOnlyAndUserRequestsResetItsErrors() throws Exception {
        // a track past the end is not played, and Play then starts the first
        open(launch().putExtra("AutoPlayTrack", 9));
        click(R.id.play);
        await(() -> player().isPlaying());
        assertEquals("Intro", player().getCurrentItem().title);
        shadowOf(screen).clickMenuItem(R.id.stop);
        await(() -> player().isStopped());

        open(launch().putExtra("AutoPlayTrack", 1));
        await(() -> player().isPlaying());
        assertEquals("Chime", player().getCurrentItem().title);
        click(R.id.pause);

        // a session of the same list paused is not restarted
        open(launch().putExtra("AutoPlayTrack", 0));
        // A relaunch of the same list leaves the paused session as it is, keeping Chime and not
        // starting track 0.
        assertTrue(player().isPaused());
        assertEquals("Chime", player().getCurrentItem().title);

        // every track failed: the player stops; a track asked for again plays the next one that can
        for (String asset : new String[] {"intro.wav", "chime.wav"}) {
            try (AssetFileDescriptor file = app.getAssets().openFd("Audio452923/" + asset)) {
                ShadowMediaPlayer.addException(DataSource.toDataSource(file), new IOException("unreadable"));
            }
        }
        ShadowMediaPlayer.addException(DataSource.toDataSource(RADIO), new IOException("unreachable"));
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://jazz.example.com/live"), new IOException("unreachable"));
        row(0).performClick();
        // Four errors, one for each row, before the player gives up and stops.
        await(() -> player().isStopped() && player().errorCount == 4);
        // After the reset only RADIO has media info, so the player moves on from row 1 to Example
        // radio, the track that plays.
        ShadowMediaPlayer.resetStaticState();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RADIO), new MediaInfo(3_600_000, 0));
        row(1).performClick();
        await(() -> player().isPlaying());
        assertEquals("Example radio", player().getCurrentItem().title);
    }

    @Test
    public void theCacheIsSyncedWithTheFilesAndThePlayerWhenTheScreenComesBack() throws Exception {
        open(launch());
        // Marked as downloaded with no file behind it, so when the screen comes back the entry is
        // dropped.
        cache().setDownloaded("intro.wav", true);
        downloaded("chime.wav");
        // Marked PLAYING while nothing plays, so coming back sets it to STOPPED; its file keeps it
        // in the cache.
        cache().setItemState("chime.wav", CacheItem.CacheState.PLAYING);
        controller.pause().stop();
        // The screen is fully stopped and then restarted, so the sync on its return is what the
        // waits observe.
        controller.restart().start().resume();
        await(() -> !cache().isInCache("intro.wav") && cache().getItem("chime.wav").state == CacheItem.CacheState.STOPPED);
        assertTrue(cache().isInCache("chime.wav"));

        leaveBeforeConnectingAndComeBack();
    }
}
