package com.garlevel.matrood;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The download cache of one cache file: a CacheItem for each track URL (the key). The file is JSON
 * in the app's files dir, written by AudioCacheSaver and AudioCacheUpdater and read by
 * AudioCacheLoader:
 * {"savedAt": ms, "items": [{"key", "state", "downloaded", "path", "progress"}, ...]}.
 * The methods are synchronized, as the services read and write maps on their own threads.
 */
public class AudioCacheMap {

    public interface RemovalListener {
        void onRemoved(String file, String path, boolean success);
    }

    /** A shared map that stays empty. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Told of every change of an item's state. */
    public CacheListener.CacheStateListener stateListener;
    public RemovalListener removalListener;

    /**
     * LinkedHashMap keeps insertion order: save writes the items in the order they were first
     * tracked, and load restores that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(RemovalListener removalListener) {
        this.removalListener = removalListener;
    }

    /**
     * Call with the lock held, or on a map no other thread can see yet, as load does. An unknown
     * key becomes tracked.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /** Tracks the key if it is not yet tracked; the state listener hears of a changed state. */
    public void setState(String key, CacheItem.CacheState state) {
        CacheListener.CacheStateListener listener;
        // The listener is read under the lock but called after the lock is released, so it may
        // call back into this map.
        synchronized (this) {
            CacheItem item = obtain(key);
            // A state that is already set is not reported again.
            if (item.state == state) return;
            item.state = state;
            listener = stateListener;
        }
        if (listener != null) listener.onStateChanged(key, state);
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        // The downloaded flag lives in the item's pinned field.
        obtain(key).pinned = downloaded;
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).filePath = path;
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    /** True when the key's file is marked downloaded; whether it still exists is not checked. */
    public synchronized boolean isInCache(String key) {
        return getItem(key).pinned;
    }

    /** The item kept for the key, or an empty one when the key is not tracked. */
    public synchronized CacheItem getItem(String key) {
        // Unknown keys read through CacheItem.empty() and are not added to the map.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /** The path stored for the key; a path stored for any key answers itself. */
    public synchronized String getFilePath(String key) {
        // Example: an item whose filePath is "/x/a.mp3" makes getFilePath("/x/a.mp3") return
        // "/x/a.mp3" when that path is not itself a key. The search checks every item.
        if (!items.containsKey(key))
            for (CacheItem item : items.values())
                if (key.equals(item.filePath)) return key;
        return getItem(key).filePath;
    }

    /**
     * The folder of the downloaded files: "audio_cache" in the temporary folder, which Android
     * points at the app's private cache dir. The system may clear it, which is why a downloaded
     * item counts only while its file exists.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /** The same path for the same URL: a name made from the URL, with the URL's file extension. */
    public String createFilePath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1);
        int end = name.indexOf('?');
        if (end >= 0) name = name.substring(0, end);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot) : "";
        return new File(getDirectory(), UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)) + extension).getPath();
    }

    /** Takes in every item of the other map; where both track a key, the other map's item wins. */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) return;
        Map<String, CacheItem> taken;
        // The other map is copied under its own lock, and that lock is released before this one is
        // taken. Two maps merging into each other therefore never hold both locks.
        synchronized (other) {
            taken = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // The CacheItem objects are shared, not copied, so both maps see later changes to
            // them.
            items.putAll(taken);
        }
    }

    /** Reads the named cache file of the files dir; FileNotFoundException when there is none. */
    public static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
        // savedAt is not read. A missing field, or a state name that CacheState lacks, throws, and
        // no map is returned at all.
        JSONArray array = new JSONObject(Playlist.readText(context.openFileInput(filename))).getJSONArray("items");
        AudioCacheMap map = new AudioCacheMap(null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            CacheItem item = map.obtain(json.getString("key"));
            item.state = CacheItem.CacheState.valueOf(json.getString("state"));
            item.pinned = json.getBoolean("downloaded");
            item.filePath = json.getString("path");
            item.progress = json.getInt("progress");
        }
        return map;
    }

    /** Writes the map as the named cache file of the files dir. */
    public void save(Context context, String filename) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // Only the JSON is built under the lock; the file is written after the lock is released.
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("state", item.state.name())
                        .put("downloaded", item.pinned).put("path", item.filePath).put("progress", item.progress));
            }
        }
        String text = new JSONObject().put("savedAt", System.currentTimeMillis()).put("items", array).toString();
        // MODE_PRIVATE replaces the file's contents rather than appending.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
