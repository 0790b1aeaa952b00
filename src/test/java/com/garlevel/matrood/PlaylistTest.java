/*
 * Checks the Playlist rules that the manager jobs rest on. These are the play order under shuffle
 * and repeat, the end-of-list rule for completed and manual advances, a save and reload through
 * PlaylistFile, and the expansion of playlist-type entries. The expansion test fetches M3U and PLS
 * bodies from a loopback HTTP server. Every playlist here is built with PlaylistExpander.
 */
package com.garlevel.matrood;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The rules the playlist jobs rest on: play order, the playlist file and playlist entries. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * The same array serves as files, titles and descriptions, so each title equals its file name,
     * for example "a.wav".
     */
    private static Playlist fourTracks() {
        String[] files = {"a.wav", "b.wav", "c.wav", "d.wav"};
        return new Playlist.PlaylistExpander("Audio452923/test", "test")
                .expand(files, files, files, new String[] {"file", "file", "file", "file"}).build();
    }

    private static List<String> describe(Playlist playlist) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.itemAt(i);
            items.add(item.title + " " + item.url + (item.source.isLive() ? " live" : ""));
        }
        return items;
    }

    @Test
    public void shuffleAndRepeatDecideThePlayOrder() {
        Playlist playlist = fourTracks();
        playlist.setCurrent(2);
        playlist.playMode = Playlist.PlayMode.SHUFFLE;
        playlist.shuffle();
        // Without repeat, the shuffle order plays every track once, from the current one.
        List<Integer> played = new ArrayList<>(Arrays.asList(2));
        while (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            played.add(playlist.currentIndex());
        }
        // Equal sets together with a size of 4 show that every track played exactly once.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), new HashSet<>(played));
        assertEquals(4, played.size());

        // With ALL_TRACKS, completing the last shuffled track wraps to the first in shuffle order,
        // which is track 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.currentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the same track on completion, but a MANUAL advance still moves on to
        // the next track in shuffle order, played.get(1).
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.currentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals((int) played.get(1), playlist.currentIndex());
    }

    @Test
    public void atTheEndOfTheListOnlyTheUserStartsOver() {
        Playlist playlist = fourTracks();
        // A fresh playlist's first completed advance is expected to land on index 0.
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, playlist.currentIndex());
        playlist.setCurrent(3);
        // At the last index a completed track stops playback and stays put; a MANUAL advance wraps
        // to 0, and previous from 0 wraps back to 3.
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(3, playlist.currentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.currentIndex());
        playlist.previous();
        assertEquals(3, playlist.currentIndex());
    }

    @Test
    public void theFileKeepsThePlaylistAndWhenItWasSaved() throws Exception {
        Playlist playlist = fourTracks();
        playlist.setCurrent(1);
        playlist.playMode = Playlist.PlayMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffle();
        // The two clock readings bracket the save, so the stored timestamp must lie between them.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistFile(playlist).save(context, "round.json");
        long after = System.currentTimeMillis();

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "round.json");
        assertTrue(file.timestamp >= before && file.timestamp <= after);
        Playlist loaded = file.toPlaylist(context);
        assertTrue(loaded.matches(playlist));
        // The folder is expected to be the key's part before the slash in "Audio452923/test".
        assertEquals("Audio452923", loaded.folder);
        assertEquals(describe(playlist), describe(loaded));
        assertEquals(1, loaded.currentIndex());
        assertEquals(Playlist.PlayMode.SHUFFLE, loaded.playMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // Equal order arrays show that the shuffle order survives the round trip, not only the
        // tracks.
        assertArrayEquals(playlist.order, loaded.order);

        // Overwriting the saved file tests the two kinds of failure. An unparsable file loads
        // without throwing but sets hasFailed, while a missing file throws FileNotFoundException.
        try (OutputStream out = new FileOutputStream(context.getFileStreamPath("round.json"))) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        file = new Playlist.PlaylistFile();
        file.load(context, "round.json");
        assertTrue(file.hasFailed());
        assertThrows(FileNotFoundException.class, () -> new Playlist.PlaylistFile().load(context, "none.json"));
    }

    @Test
    public void playlistEntriesAreReplacedByTheTracksTheyList() throws Exception {
        // Audio452923's arrays must count as expandable, and Audio456589's must not.
        assertTrue(Playlist.isExpandable(context, R.array.Audio452923_track_types, R.array.Audio452923_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio456589_track_types, R.array.Audio456589_track_files));

        HttpServer server = LoopbackServer.start();
        // An #EXTINF title becomes the title of the track that follows and -1 marks it live.
        // Untitled entries take the entry's own title, "M3U". The relative "three.mp3" resolves
        // against the server's base URL.
        serve(server, "/list.m3u", "#EXTM3U\n\n#EXTINF:-1,Live one\nhttp://a.example.com/live\n# a comment\n"
                + "http://b.example.com/song.mp3\nthree.mp3\n");
        // Title1 with Length1=-1 gives "Station … live". File2 has no title, so it takes "PLS".
        // The relative "four.mp3" resolves against the base.
        serve(server, "/list.pls", "[playlist]\nFile1=http://c.example.com/stream\nTitle1=Station\nLength1=-1\n"
                + "File2=http://d.example.com/a.mp3\nLength2=120\nFile3=four.mp3\nNumberOfEntries=3\n");
        String base = LoopbackServer.address(server);
        try {
            // The "file" entry is kept as it is, after the tracks expanded from the two lists, in
            // input order.
            Playlist playlist = new Playlist.PlaylistExpander("Audio452923/remote", "remote").expand(
                    new String[] {base + "/list.m3u", base + "/list.pls", "intro.wav"},
                    new String[] {"M3U", "PLS", "Intro"}, new String[] {"", "", ""},
                    new String[] {"playlist", "playlist", "file"}).build();
            // relative tracks are at the playlist's URL
            assertEquals(Arrays.asList("Live one http://a.example.com/live live", "M3U http://b.example.com/song.mp3",
                    "M3U " + base + "/three.mp3", "Station http://c.example.com/stream live",
                    "PLS http://d.example.com/a.mp3", "PLS " + base + "/four.mp3", "Intro intro.wav"), describe(playlist));

            // An entry that can't be read fails the expansion; a cancelled expander adds nothing.
            String[] missing = {base + "/missing.pls"};
            // No context serves /missing.pls, so the request fails and build is expected to return
            // null.
            String[] playlistType = {"playlist"};
            assertNull(new Playlist.PlaylistExpander("Audio452923/remote", "remote")
                    .expand(missing, missing, missing, playlistType).build());
            // A cancel before expand is expected to add no tracks. build then gives an empty
            // playlist rather than null.
            Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("Audio452923/remote", "remote");
            cancelled.cancel();
            cancelled.expand(new String[] {base + "/list.pls"}, missing, missing, playlistType);
            assertTrue(cancelled.isCancelled());
            assertEquals(0, cancelled.build().size());
        } finally {
            // stop(0) stops the server at once, even when an assertion above failed.
            server.stop(0);
        }
    }

    private static void serve(HttpServer server, String path, String body) {
        server.createContext(path, exchange -> {
            // The length sent in the headers is the UTF-8 byte count, not the character count.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }
}
