package com.garlevel.matrood;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;

/**
 * The tracks of an audio screen, with the current index and the play and repeat modes that decide
 * which track comes next. A {@link PlaylistExpander} builds it from the screen's track arrays, and
 * a {@link PlaylistFile} keeps it in the app's files dir between runs.
 */
public class Playlist {

    public enum PlayMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** Why the playlist moves on: the user asked for another track, or the current one ended. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * A single generator serves every playlist's shuffles.
     */
    private static final Random random = new Random();

    /** The playlist's key, "folder/name", the same for a playlist before and after expansion. */
    public String id;
    public String name;
    /** The asset folder that asset tracks are relative to: the part of the id before its '/'. */
    public String folder = "";
    /** Properties that the playlist managers carry over from a playlist to its expansion. */
    public String title, author, description, version, artwork, source, category, filesDir,
            imagesDir, mediaType;
    public PlayMode playMode = PlayMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /** The screen of the playlist, which the player's notification opens. */
    public String className;
    /**
     * -1 means no current track. setCurrent() ignores any index outside the items.
     */
    public int currentIndex = -1;
    /**
     * Package-private so that the expander and the playlist file can fill it directly.
     */
    final List<AudioItem> items = new ArrayList<>();
    /** The play order in shuffle mode: every item index once, made by shuffle(). */
    int[] order;

    Playlist() {
    }

    /**
     * The new list holds the same AudioItems, and order is the same array, not a copy. playerState
     * is not copied and starts as Stopped.
     */
    private Playlist(Playlist from) {
        id = from.id;
        name = from.name;
        // Taken from the id rather than copied, so a build() that set the id from the key gets the
        // matching folder.
        folder = folderOf(id);
        title = from.title;
        author = from.author;
        description = from.description;
        version = from.version;
        artwork = from.artwork;
        source = from.source;
        category = from.category;
        filesDir = from.filesDir;
        imagesDir = from.imagesDir;
        mediaType = from.mediaType;
        className = from.className;
        playMode = from.playMode;
        repeatMode = from.repeatMode;
        currentIndex = from.currentIndex;
        items.addAll(from.items);
        order = from.order;
    }

    /**
     * Playlist keeps no state shared between playlists, so there is nothing to clear before
     * comparing two of them.
     */
    public static void reset() {
    }

    /** The same playlist, whether or not it has been reloaded or expanded since: the same id. */
    public boolean matches(Playlist other) {
        // A playlist with a null id matches nothing, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same playlist object. */
    public boolean isEqual(Playlist other) {
        return this == other;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String urlAt(int index) {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matchesTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // The first item with exactly this URL wins, and the result is -1 when there is none.
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    public void setCurrent(int index) {
        // An index out of range leaves the current track as it was.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public int currentIndex() {
        return currentIndex;
    }

    public AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    /** Makes a new shuffle order that starts with the current track and holds every other once. */
    public void shuffle() {
        // The current track is left out of the shuffle and put first. For example, 4 items with
        // current 2 may give [2, 0, 3, 1]. With no valid current index, every item is shuffled.
        List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest, random);
        if (isValidIndex(currentIndex)) {
            rest.add(0, currentIndex);
        }
        order = new int[rest.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = rest.get(i);
        }
    }

    /**
     * Moves to the next track in play order. A track that ended is played again when repeating
     * one track; at the end of the list a request of the user starts over, and so does a track
     * that ended when repeating all. Returns false, staying put, when there is no next track.
     */
    public boolean advance(AdvanceReason reason) {
        // Repeat-one replays by leaving the index unchanged. This applies only to a track that
        // ended, and a manual next still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // Wrapping happens only for a user's request or when repeating all.
        return moveBy(1, reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS);
    }

    /** Moves to the previous track in play order, from the first to the last. */
    public void previous() {
        // previous() always wraps, so the result can be ignored.
        moveBy(-1, true);
    }

    private boolean moveBy(int step, boolean wrap) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        boolean shuffled = playMode == PlayMode.SHUFFLE;
        // An order made for another item count is rebuilt, starting from the current track.
        if (shuffled && (order == null || order.length != count)) {
            shuffle();
        }
        int position = -1;
        // Finds the current track's place in play order. position stays -1 when there is no valid
        // current index.
        for (int i = 0; i < count && isValidIndex(currentIndex); i++) {
            if ((shuffled ? order[i] : i) == currentIndex) {
                position = i;
            }
        }
        // With no current track the move lands on the first in play order, whatever the step.
        position = position < 0 ? 0 : position + step;
        if (position < 0 || position >= count) {
            if (!wrap) {
                return false;
            }
            // Wraps both ends: with 5 items, 4 + 1 gives 0, and 0 - 1 gives 4.
            position = (position + count) % count;
        }
        // In shuffle mode, the place in play order maps back to an item index.
        currentIndex = shuffled ? order[position] : position;
        return true;
    }

    /** Whether the track arrays hold a playlist entry, which the playlist manager must expand. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // types must be at least as long as files, because entries pair by index.
        for (int i = 0; i < files.length; i++) {
            if (isPlaylistEntry(types[i], files[i])) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPlaylistEntry(String type, String file) {
        // The extension is matched ignoring case, and the type must be exactly "playlist".
        String path = file.toLowerCase(Locale.ROOT);
        return "playlist".equals(type) && (path.endsWith(".m3u") || path.endsWith(".pls"));
    }

    /** The asset folder of a playlist id "folder/name": the part before its last '/', or "". */
    private static String folderOf(String id) {
        int slash = id != null ? id.lastIndexOf('/') : -1;
        // A slash at the start gives no folder. "rock/best" gives "rock", and "a/b/c" gives "a/b".
        return slash > 0 ? id.substring(0, slash) : "";
    }

    /** The path in the assets of a file of the folder; with no folder, the file's own. */
    static String assetPath(String folder, String file) {
        return folder != null && folder.length() > 0 ? folder + "/" + file : file;
    }

    /** Opens a file of the folder in the assets, or a URL. */
    static InputStream open(Context context, String folder, String file) throws IOException {
        // Anything containing "://" is fetched as a URL with 15 s timeouts, and anything else is
        // an asset path.
        if (file.contains("://")) {
            URLConnection connection = new URL(file).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            return connection.getInputStream();
        }
        return context.getAssets().open(assetPath(folder, file));
    }

    /** Reads the stream whole as UTF-8 text, and closes it. */
    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toString("UTF-8");
    }

    /** Writes the stream whole to the output, and closes the stream. */
    static void copy(InputStream in, OutputStream out) throws IOException {
        // Only the input is closed, and the output stays open for the caller.
        try (InputStream input = in) {
            byte[] buffer = new byte[8192];
            // Only -1 ends the copy. A read of 0 bytes writes nothing and goes on.
            for (int n = input.read(buffer); n >= 0; n = input.read(buffer)) {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * Builds a playlist from track arrays: a file or stream becomes one item, a playlist entry
     * (an .m3u or .pls file, in the assets or at a URL) is replaced by the tracks it lists. The
     * fields callers set before build() are the new playlist's own.
     */
    public static class PlaylistExpander extends Playlist {

        /**
         * Reads asset playlist entries for expanders made without a context, as the playlist
         * managers make theirs; the screen that starts a manager has made one with its context.
         */
        private static Context appContext;

        public String key;
        public ExpandMode expandMode;
        /**
         * volatile so that a cancel() from the main thread is seen by the expanding thread.
         */
        private volatile PlaylistFile.PlaylistFileState state = PlaylistFile.PlaylistFileState.PENDING;

        public PlaylistExpander(Context context) {
            // The application context is kept, so the static field holds no activity. The last
            // expander made with a context sets it for all.
            appContext = context.getApplicationContext();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /** Adds the tracks; a playlist entry that can't be read makes build() return null. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only a fresh expander starts running. After a cancel, or on a second call, expand()
            // adds nothing.
            if (state == PlaylistFile.PlaylistFileState.PENDING) {
                state = PlaylistFile.PlaylistFileState.RUNNING;
            }
            try {
                // The state is checked before each entry, so a cancel stops the expansion between
                // entries.
                for (int i = 0; i < files.length && isRunning(); i++) {
                    if (isPlaylistEntry(types[i], files[i])) {
                        addEntries(files[i], titles[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.fromType(types[i])));
                    }
                }
                // finish() changes only a RUNNING state, so a cancel made during the expansion is
                // kept.
                finish(PlaylistFile.PlaylistFileState.DONE);
            } catch (IOException e) {
                e.printStackTrace();
                finish(PlaylistFile.PlaylistFileState.FAILED);
            }
            return this;
        }

        /**
         * Adds the tracks an .m3u or .pls file lists, each titled by the file or else by the
         * entry. A track whose length is given as -1 is a live stream; a relative track of a
         * playlist at a URL is resolved against that URL.
         */
        private void addEntries(String file, String entryTitle, String entryDescription) throws IOException {
            // The whole file is read into memory before parsing.
            String text = readText(open(file));
            if (file.toLowerCase(Locale.ROOT).endsWith(".pls")) {
                Properties pls = new Properties();
                pls.load(new StringReader(text));
                // Numbering starts at 1 and ends at the first missing FileN, so a gap ends the
                // list. Keys are case-sensitive.
                for (int n = 1; pls.getProperty("File" + n) != null; n++) {
                    addEntry(file, pls.getProperty("File" + n), pls.getProperty("Title" + n),
                            pls.getProperty("Length" + n, "0"), entryTitle, entryDescription);
                }
                return;
            }
            String title = null;
            String length = "0";
            // An #EXTINF line sets the length and title for the next track line only. Other lines
            // starting with # are skipped.
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // "#EXTINF" with its colon is 8 characters. "#EXTINF:-1,Radio One" gives
                    // length "-1" and title "Radio One", and "#EXTINF:123" gives no title.
                    length = line.substring(8, comma < 0 ? line.length() : comma);
                    title = comma < 0 ? null : line.substring(comma + 1);
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    addEntry(file, line, title, length, entryTitle, entryDescription);
                    title = null;
                    length = "0";
                }
            }
        }

        private void addEntry(String file, String url, String title, String length, String entryTitle,
                              String entryDescription) throws IOException {
            // Only the sign counts: "-1" is live, and any other text, even one that isn't a
            // number, is a file.
            boolean live = length.trim().startsWith("-");
            if (file.contains("://") && !url.contains("://")) {
                url = new URL(new URL(file), url.trim()).toString();
            }
            // A blank title falls back to the entry's title.
            items.add(new AudioItem(url.trim(), title != null && title.trim().length() > 0 ? title.trim() : entryTitle,
                    entryDescription, live ? AudioItem.Source.STREAM : AudioItem.Source.FILE));
        }

        private InputStream open(String file) throws IOException {
            // Only assets need a context, while URLs are read without one.
            if (appContext == null && !file.contains("://")) {
                throw new IOException("No context to read the asset " + file);
            }
            // The folder comes from the id, or from the key while no id is set.
            return Playlist.open(appContext, folderOf(id != null ? id : key), file);
        }

        private void finish(PlaylistFile.PlaylistFileState result) {
            if (state == PlaylistFile.PlaylistFileState.RUNNING) {
                state = result;
            }
        }

        public void cancel() {
            // This overrides any state, even DONE. build() still gives a playlist after a cancel,
            // holding the tracks added up to then.
            state = PlaylistFile.PlaylistFileState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.PlaylistFileState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistFile.PlaylistFileState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.PlaylistFileState.RUNNING;
        }

        /** The playlist, or null when a playlist entry could not be read. */
        public Playlist build() {
            // Only FAILED gives null; PENDING, DONE and CANCELLED all build.
            if (state == PlaylistFile.PlaylistFileState.FAILED) {
                return null;
            }
            if (id == null) {
                // The key becomes the id when none is set.
                id = key;
            }
            return new Playlist(this);
        }
    }

    /**
     * A playlist's JSON file in the app's files dir, with the time it was saved at. The managers
     * read and write it on their worker thread and cancel it from the main thread.
     */
    public static class PlaylistFile {

        public enum PlaylistFileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile so that a cancel from the main thread is seen by the worker.
         */
        public volatile PlaylistFileState state = PlaylistFileState.PENDING;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a file that isn't a playlist makes hasFailed() true. */
        public void load(Context context, String fileName) throws IOException {
            // A cancelled file is not read, so json stays null and toPlaylist() must not follow.
            if (state == PlaylistFileState.CANCELLED) {
                return;
            }
            state = PlaylistFileState.RUNNING;
            PlaylistFileState result = PlaylistFileState.FAILED;
            try {
                // An IOException such as a missing file is thrown on, leaving the state FAILED.
                json = new JSONObject(readText(context.openFileInput(fileName)));
                // A file without savedAt is taken as not a playlist.
                timestamp = json.getLong("savedAt");
                result = PlaylistFileState.DONE;
            } catch (JSONException e) {
                // not a playlist file: hasFailed() tells the caller
            } finally {
                finish(result);
            }
        }

        public void save(Context context, String fileName) throws IOException {
            // Unlike load(), save() doesn't stop for a cancelled file, and it writes anyway.
            state = PlaylistFileState.RUNNING;
            PlaylistFileState result = PlaylistFileState.FAILED;
            // MODE_PRIVATE replaces any earlier file whole.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("source", item.source.name()));
                }
                JSONArray order = new JSONArray();
                // With no order, an empty array is saved.
                for (int i = 0; playlist.order != null && i < playlist.order.length; i++) {
                    order.put(playlist.order[i]);
                }
                // Only these fields are kept, so title, author and the other properties are not
                // saved across runs.
                JSONObject file = new JSONObject().put("savedAt", System.currentTimeMillis())
                        .put("id", playlist.id).put("name", playlist.name).put("className", playlist.className)
                        .put("playMode", playlist.playMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("order", order).put("items", items);
                out.write(file.toString().getBytes(StandardCharsets.UTF_8));
                result = PlaylistFileState.DONE;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                finish(result);
            }
        }

        /** The playlist the loaded file holds. */
        public Playlist toPlaylist(Context context) throws IOException {
            try {
                // A missing id or name becomes null.
                PlaylistExpander expander = new PlaylistExpander(json.optString("id", null), json.optString("name", null));
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    expander.items.add(new AudioItem(item.getString("url"), item.optString("title", null),
                            item.optString("description", null), AudioItem.Source.valueOf(item.getString("source"))));
                }
                expander.playMode = PlayMode.valueOf(json.getString("playMode"));
                expander.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // The index is taken as saved, without checking it against the items.
                expander.currentIndex = json.getInt("currentIndex");
                expander.className = json.optString("className", null);
                JSONArray order = json.getJSONArray("order");
                // An order of another length is dropped, and moveBy() then reshuffles.
                if (order.length() == items.length()) {
                    expander.order = new int[order.length()];
                    for (int i = 0; i < order.length(); i++) {
                        expander.order[i] = order.getInt(i);
                    }
                }
                // The expander never ran expand(), so it is still PENDING and build() always
                // returns a playlist.
                return expander.build();
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        private void finish(PlaylistFileState result) {
            if (state == PlaylistFileState.RUNNING) {
                state = result;
            }
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == PlaylistFileState.FAILED;
        }

        public boolean isPending() {
            return state == PlaylistFileState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFileState.RUNNING;
        }
    }
}
