/*
 * Runs one set of checks against four playlist-manager services, one parameterized run per row.
 * Each row supplies the service class and static method references for that manager's stored
 * status, its loading and saving flags, and its current playlist. Before each test a BroadcastLog
 * is set up for the five broadcasts under the screen's prefix, and the service is created. Tests
 * then start commands with action intents and read the logged broadcasts in order, checking each
 * action and, where given, the STATUS extra. The first test covers expand, save and load; the
 * second cancels a load that a named pipe holds open.
 */
package com.garlevel.matrood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Each playlist manager's job, through the service as the host starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Extras share one key prefix for every manager, while actions and broadcasts carry the screen
     * name through prefix.
     */
    private static final String EXTRA = "com.garlevel.matrood.PlaylistManager.extra.";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000); as a max age, a file saved moments ago is
     * always young enough.
     */
    private static final long DAY = 86400000L;

    /**
     * The first row element, the screen name, names each run, for example "[Audio452923]".
     */
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Audio449753 exposes getStatus and isSavingOrExpanding where the others have readStatus
        // and isSaving; the rows hide that difference behind the same functional types.
        return Arrays.asList(
                row("Audio449753", Audio449753_PlaylistManager.class, Audio449753_PlaylistManager::getStatus,
                        Audio449753_PlaylistManager::isLoading, Audio449753_PlaylistManager::isSavingOrExpanding,
                        Audio449753_PlaylistManager::setCurrentPlaylist, Audio449753_PlaylistManager::getCurrentPlaylist),
                row("Audio452923", Audio452923_PlaylistManager.class, Audio452923_PlaylistManager::readStatus,
                        Audio452923_PlaylistManager::isLoading, Audio452923_PlaylistManager::isSaving,
                        Audio452923_PlaylistManager::setCurrentPlaylist, Audio452923_PlaylistManager::getCurrentPlaylist),
                row("Audio452940", Audio452940_PlaylistManager.class, Audio452940_PlaylistManager::readStatus,
                        Audio452940_PlaylistManager::isLoading, Audio452940_PlaylistManager::isSaving,
                        Audio452940_PlaylistManager::setCurrentPlaylist, Audio452940_PlaylistManager::getCurrentPlaylist),
                row("Audio456589", Audio456589_PlaylistManager.class, Audio456589_PlaylistManager::readStatus,
                        Audio456589_PlaylistManager::isLoading, Audio456589_PlaylistManager::isSaving,
                        Audio456589_PlaylistManager::setCurrentPlaylist, Audio456589_PlaylistManager::getCurrentPlaylist));
    }

    /**
     * The array order must match the constructor's parameters, because the runner passes the
     * elements by position.
     */
    private static Object[] row(String screen, Class<? extends Service> type, Function<ContextWrapper, PlaylistStatus> status,
                                Predicate<ContextWrapper> loading, Predicate<ContextWrapper> saving,
                                Consumer<Playlist> setCurrent, Supplier<Playlist> current) {
        return new Object[] {screen, type, status, loading, saving, setCurrent, current};
    }

    private final String prefix;
    private final Class<? extends Service> type;
    private final Function<ContextWrapper, PlaylistStatus> status;
    private final Predicate<ContextWrapper> loading;
    private final Predicate<ContextWrapper> saving;
    private final Consumer<Playlist> setCurrent;
    private final Supplier<Playlist> current;
    private final Application context = RuntimeEnvironment.getApplication();
    private BroadcastLog log;
    /**
     * Built and created afresh for each test in startManager.
     */
    private ServiceController<? extends Service> manager;
    /**
     * Each startCommand gets the next id (1, 2, 3, …), as the host would give.
     */
    private int startId;

    public PlaylistManagersTest(String screen, Class<? extends Service> type, Function<ContextWrapper, PlaylistStatus> status,
                                Predicate<ContextWrapper> loading, Predicate<ContextWrapper> saving,
                                Consumer<Playlist> setCurrent, Supplier<Playlist> current) {
        // For example, "Audio452923" gives "com.garlevel.matrood.Audio452923.PlaylistManager.", so
        // EXPAND becomes "….PlaylistManager.action.EXPAND".
        this.prefix = "com.garlevel.matrood." + screen + ".PlaylistManager.";
        this.type = type;
        this.status = status;
        this.loading = loading;
        this.saving = saving;
        this.setCurrent = setCurrent;
        this.current = current;
    }

    @Before
    public void startManager() {
        // The log is set up before the service exists, so it is in place for the first broadcast.
        log = new BroadcastLog(context, prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
        // create() only runs onCreate; each command arrives later through start or startCommand.
        manager = Robolectric.buildService(type).create();
    }

    private void start(String action, String fileName, long maxAge) {
        // Every start sets both extras, so CANCEL is sent with a null file name and an age of 0.
        Intent intent = new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        manager.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Takes the next logged broadcast. A null reported skips the STATUS check, which suits the
     * success broadcasts.
     */
    private void expect(String broadcast, PlaylistStatus reported) throws InterruptedException {
        Intent intent = log.next();
        assertEquals(prefix + "broadcast." + broadcast, intent.getAction());
        if (reported != null) {
            assertEquals(reported.name(), intent.getStringExtra(EXTRA + "STATUS"));
        }
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.itemAt(i).title);
        }
        return titles;
    }

    @Test
    public void expandsSavesAndLoadsThePlaylistAndStoresItsStatus() throws Exception {
        // The current playlist is static state that lives across runs. Clearing it means the first
        // EXPAND finds nothing, so the test expects ERROR with ERROR_EXPANDING.
        setCurrent.accept(null);
        manager.withIntent(new Intent(prefix + "action.EXPAND")).startCommand(0, ++startId);
        expect("ERROR", PlaylistStatus.ERROR_EXPANDING);

        // The screen hands the manager its unexpanded playlist, then asks for the expansion.
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(context);
        template.key = "Audio452923/playlist_875570_391844_452923";
        // The manager's current playlist is the unexpanded template that the EXPAND below works
        // from.
        setCurrent.accept(template.build());
        // a player with the unexpanded list takes up the expanded one
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        // The player gets the unexpanded list first, so the test can see it switch to the expanded
        // one.
        player.get().setPlaylist(current.get());
        manager.withIntent(new Intent(prefix + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio452923_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio452923_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio452923_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio452923_track_types)
                .putExtra(EXTRA + "FILENAME", "list.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)).startCommand(0, ++startId);
        // SAVE_AFTER_EXPANDING asks for a save, so PLAYLIST_SAVED is expected only after
        // PLAYLIST_EXPANDED.
        expect("PLAYLIST_EXPANDED", null);
        Playlist expanded = current.get();
        // Runs the pending main-looper work before checking that the player holds this same
        // expanded object.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(expanded, player.get().getPlaylist());
        player.destroy();
        assertEquals(Arrays.asList("Intro", "Chime", "Example jazz radio", "Example radio"), titles(expanded));
        expect("PLAYLIST_SAVED", null);
        // Once the save is reported, the stored status must read SAVED and the saving flag must be
        // clear.
        assertEquals(PlaylistStatus.SAVED, status.apply(context));
        assertFalse(saving.test(context));

        // The file was just written, so a one-day max age gives PLAYLIST_LOADED and the status
        // FRESH.
        start("LOAD", "list.json", DAY);
        expect("PLAYLIST_LOADED", null);
        Playlist loaded = current.get();
        // Loading builds a new object, equal in content to the expanded one but not the same
        // instance.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.matches(expanded));
        assertEquals(titles(expanded), titles(loaded));
        assertEquals(PlaylistStatus.FRESH, status.apply(context));

        // After the 20 ms sleep the file is at least 20 ms old, so a 10 ms max age must report
        // STALE.
        Thread.sleep(20);
        start("LOAD", "list.json", 10);
        expect("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        start("LOAD", "missing.json", DAY);
        expect("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
        // An empty name is expected to give an ERROR broadcast, while an unparsable file further
        // down gives PLAYLIST_NOT_LOADED with ERROR_LOADING.
        start("LOAD", "", DAY);
        expect("ERROR", PlaylistStatus.ERROR_LOADING);
        // Mode 0 is MODE_PRIVATE, which writes into the app's files directory.
        try (FileOutputStream out = context.openFileOutput("notes.txt", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        start("LOAD", "notes.txt", DAY);
        expect("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
        assertFalse(loading.test(context));

        start("SAVE", "copy.json", 0);
        expect("PLAYLIST_SAVED", null);
        assertTrue(context.getFileStreamPath("copy.json").exists());
        // A null file name must fail the save with ERROR_SAVING, and that status must also be
        // stored.
        start("SAVE", null, 0);
        expect("ERROR", PlaylistStatus.ERROR_SAVING);
        assertEquals(PlaylistStatus.ERROR_SAVING, status.apply(context));
    }

    @Test
    public void cancelStopsALoadInProgress() throws Exception {
        // A pipe holds the load up until the test writes to it.
        File pipe = context.getFileStreamPath("pipe.json");
        // The files directory may not exist yet, and mkfifo needs it. The host must also provide
        // mkfifo, which is why exit code 0 is asserted.
        pipe.getParentFile().mkdirs();
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // Opening a FIFO for reading blocks until a writer opens it, so the load stays in
        // progress.
        start("LOAD", "pipe.json", DAY);
        // Polls for at most 2000 × 5 ms = 10 s for the loading flag to turn on.
        for (int i = 0; i < 2000 && !loading.test(context); i++) {
            Thread.sleep(5);
        }
        assertTrue(loading.test(context));
        assertFalse(saving.test(context));

        // CANCEL is sent while the load is still blocked. Only then does the write below let the
        // read go on, and it must end as CANCELLED_LOADING.
        start("CANCEL", null, 0);
        // Opening for writing succeeds once the blocked loader is the reader on the other end.
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            out.write("{}".getBytes("UTF-8"));
        }
        expect("ERROR", PlaylistStatus.CANCELLED_LOADING);
        assertFalse(loading.test(context));
    }
}
