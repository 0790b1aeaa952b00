/*
 * Keeps an in-memory map of cached audio items for one selected cache file, and drives the worker
 * services that load and save that file and download the audio. Callers select a file and then
 * enqueue, cancel or delete downloads through public methods or Intents. Each request becomes an
 * Intent to a worker service, and the results come back as local broadcasts to four inner
 * receivers, which update the map and rebroadcast the results under this service's own actions.
 * Every item state change stamps lastChangeTime, and a confirmed save copies its start time to
 * lastSaveTime, which decides whether a later save is due. A static registry holds maps by file
 * name so a map can be reused when its file is selected again, and a count of active downloads
 * keeps the service in the foreground until it returns to zero.
 */
package com.garlevel.matrood;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs as both a bound service, where onBind hands out a ServiceBinder around this instance, and a
 * started service, where onStartCommand dispatches on action strings, so public calls and Intents
 * work on the same fields.
 */
public class AudioCacheService extends Service
        implements CacheListener {
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file the loader is working on, or empty when none is in flight; loadFile
     * skips a repeat request for the same name, and the loader receiver clears it.
     */
    private String loadingFile;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file being saved; startSaver refuses a second save of the same name until
     * the saver receiver clears it on SAVED, CANCELLED or ERROR.
     */
    private String savingFile;
    /**
     * Time of the last confirmed save, copied from saveStartTime when the saver reports SAVED;
     * compared with lastChangeTime to detect unsaved changes.
     */
    private long lastSaveTime;
    /**
     * Start time of the latest save, kept apart so that changes made while that save runs still
     * count as unsaved once it is confirmed.
     */
    private long saveStartTime;
    /**
     * Stamped on every item state change and whenever a load or merge is applied to the current
     * map.
     */
    private long lastChangeTime;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Keys handed to the downloader or reported as downloading; set back to null whenever it
     * becomes empty, which is why isPending and addPending check for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads started by enqueueDownload and not yet finished. When a finish brings it
     * to zero or below it is clamped to zero, a save is started if needed and the foreground
     * notification is removed.
     */
    private int activeDownloads;
    /**
     * Built lazily and reused, so later calls only change the text and progress of one
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Optional second listener that receives every item state change after the local broadcast has
     * gone out.
     */
    private CacheListener.CacheStateListener statusListener;


    /**
     * Registry of maps by cache file name, static so it outlives any one service instance; created
     * as a ConcurrentHashMap by the first registerCache call.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the selected cache file; empty until selectFile is first called, and selectFile
     * treats empty as nothing selected.
     */
    private String currentFile = "";
    /**
     * A cache file waiting to be loaded; cleared when loadFile starts it or when a saver result
     * starts it.
     */
    private String queuedFile = "";

    /**
     * Turns a removal reported by a map into a DELETED broadcast on success, or an ERROR broadcast
     * with a message naming the path on failure.
     */
    private AudioCacheMap.RemovalListener removalListener = new AudioCacheMap.RemovalListener() {
        @Override
        public final void onRemoved(String file, String path, boolean success) {
            if (success) {
                broadcastDeleted(file, path);
            } else
                broadcastErrorMessage(file, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Map for currentFile. It is replaced by setCurrentCache and by a merge-and-delete load, and
     * set to null in onDestroy, which is why most methods test it for null.
     */
    AudioCacheMap cache = new AudioCacheMap(removalListener);

    /**
     * Attached to whichever map is current. Each state change stamps lastChangeTime, so
     * hasUnsavedChanges turns true and a later save is due, and is rebroadcast as STATUS_CHANGE
     * with the state name and the item key.
     */
    private CacheListener.CacheStateListener itemListener = new CacheListener.CacheStateListener() {
        @Override
        public final void onStateChanged(String file, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.garlevel.matrood.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.garlevel.matrood.extra.STATUS", state.name());
            intent.putExtra("com.garlevel.matrood.extra.FILE", file);
            broadcaster.sendBroadcast(intent);

            if (statusListener != null)
                statusListener.onStateChanged(file, state);
        }
    };
    /**
     * Set in onCreate; every broadcast of this class goes through this LocalBroadcastManager, so
     * it reaches only receivers registered in the same process.
     */
    android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * The system builds services through this no-argument constructor; all setup happens in
     * onCreate, once a Context is available.
     */
    public AudioCacheService() {
    }

    /**
     * Stores the map under path or, when the map is null, removes the entry. A null or empty path
     * is ignored. Example: registerCache("a", m) followed by registerCache("a", null) leaves no
     * entry for "a".
     */
    public static void registerCache(String path, AudioCacheMap cache) {
        if (path == null || path.length() <= 0) return;


        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap();
        if (cacheMaps == null) return;

        if (cache != null)
            cacheMaps.put(path, cache);
        else
            cacheMaps.remove(path);
    }

    /**
     * Returns null for a null or empty path, for an unknown path, and before any map has been
     * registered.
     */
    public static AudioCacheMap getCache(String path) {
        if (path == null || path.length() <= 0 || cacheMaps == null) return null;

        return cacheMaps.get(path);
    }

    /**
     * Starts a save of currentFile only when a state change came after the last confirmed save;
     * startSaver still drops it when the same file is already being saved.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            long now = System.currentTimeMillis();
            startSaver(currentFile, cache);
        }
    }

    /**
     * Records in private preferences that a cache file is not to be loaded for merging again, so
     * loadForMerge returns early for it. The flag is keyed as notfound_ plus the file name and
     * written asynchronously through apply.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Does nothing for a null or empty name, a null map, or a file whose save is already in
     * flight. Otherwise the map is put in the registry under filename, the save is recorded in
     * savingFile and saveStartTime, and AudioCacheSaver is started as a foreground service; its
     * outcome returns through AudioCacheSaverReceiver.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0 || cache == null) return;

        if (filename.equals(savingFile)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cache);
        intent.putExtra("com.garlevel.matrood.extra.FILENAME", filename);
        savingFile = filename;
        saveStartTime = System.currentTimeMillis();
        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Makes filename the current cache. If the registry already holds a map for it, that map is
     * reused and the listeners of this service are attached to it. With mergeWithExisting set, the
     * entries of the previous map are merged into the reused one. If no map is registered, a fresh
     * map (with mergeWithExisting, the previous one) is registered and filled by an async load.
     */
    private void setCurrentCache(String filename, boolean mergeWithExisting) {
        AudioCacheMap existing = getCache(filename);
        if (existing == null) {
            // When merging is asked for and a map exists, the previous map itself is kept and
            // registered under the new name, so its entries carry over; otherwise a fresh empty
            // map is made.
            if (!mergeWithExisting || cache == null)
                cache = new AudioCacheMap(removalListener);
            cache.stateListener = itemListener;
            registerCache(filename, cache);
            // The loaded result arrives in AudioCacheLoaderReceiver, which calls this method
            // again; because the map was just registered, that call finds it and takes the reuse
            // branch.
            loadFile(filename);
        } else {
            // A map taken from the registry may have had its listeners cleared by onDestroy, so
            // both are attached again before it becomes current.
            existing.removalListener = removalListener;
            existing.stateListener = itemListener;

            // Merging is skipped when both references are the same map, as happens when a load
            // finishes for a map registered by the branch above.
            if (mergeWithExisting && cache != null && existing != cache) {
                existing.merge(cache);
            }

            cache = existing;
        }

        // Set last, so the lookups above work with the name of the file being left.
        currentFile = filename;
    }

    /**
     * True when a state change came after the start of the last confirmed save. Example: a save
     * started at 1000 and confirmed sets lastSaveTime to 1000; a change at 1005 makes this true
     * again, while one at 995 does not.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The channel id must match the channel created in onCreate on API 26 and up. The builder is
     * ongoing, alerts only once and shows no time, so repeated progress updates replace the same
     * notification quietly.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name, which differs from currentFile when a SAVE_CACHE
     * Intent names another file.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Creates the set lazily, since the receivers drop it to null once it empties; adding a key
     * already in it keeps one entry.
     */
    private void addPending(String file) {
        if (pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<String>();

        pendingDownloads.add(file);
    }

    /**
     * Generic error with an empty file name and no message, used when a loader, saver or
     * downloader reports failure without text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.garlevel.matrood.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlevel.matrood.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.garlevel.matrood.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlevel.matrood.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.garlevel.matrood.extra.FILE", file);
        broadcaster.sendBroadcast(intent);
    }

    final void loadFile(String file) {
        if (file == null || file.length() <= 0) return;
        if (file.equals(loadingFile)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.garlevel.matrood.extra.FILENAME", file);
        loadingFile = file;
        startService(intent);
        if (file.equals(queuedFile)) queuedFile = "";
    }

    /**
     * FROM_URI carries the item key and TO_PATH the local file it was written to.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.garlevel.matrood.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlevel.matrood.extra.FROM_URI", key);
        intent.putExtra("com.garlevel.matrood.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Same extras as the DOWNLOADED broadcast, sent after a successful deletion here or from a
     * map's removal listener.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.garlevel.matrood.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlevel.matrood.extra.FROM_URI", key);
        intent.putExtra("com.garlevel.matrood.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Shared by loader and saver cancellations; the extra holds the cache file name.
     */
    final void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction("com.garlevel.matrood.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlevel.matrood.extra.FILENAME", key);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String key) {
        Intent intent = new Intent();
        intent.setAction("com.garlevel.matrood.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlevel.matrood.extra.FILENAME", key);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Only items in QUEUED or DOWNLOADING state are cancelled; for any other state it returns
     * silently. The request goes to FileDownloader with the key and the current cache file name,
     * and the outcome comes back as its CANCELLED broadcast, which releases the pending key.
     */
    public final void cancelDownload(String file) {
        if (cache == null || file == null || file.length() <= 0)
            return;

        CacheItem.CacheState state = cache.getState(file);
        if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING)
            return;

        Context context = getApplicationContext();
        Intent intent = new Intent("com.garlevel.matrood.FileDownloader.action.CANCEL", null, context, FileDownloader.class);
        intent.putExtra("com.garlevel.matrood.extra.FROM_URI", file);
        intent.putExtra("com.garlevel.matrood.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.garlevel.matrood.extra.AUDIO_CACHE_FILENAME", currentFile);
        startService(intent);
    }

    /**
     * This and the two setters below write to the current map only and do nothing once onDestroy
     * has cleared it; state changes they cause reach itemListener like any other.
     */
    public final void setItemState(String file, CacheItem.CacheState state) {
        if (cache != null) cache.setState(file, state);
    }

    public final void setProgress(String file, int progress) {
        if (cache != null) cache.setProgress(file, progress);
    }

    public final void setDownloaded(String file, boolean downloaded) {
        if (cache != null) cache.setDownloaded(file, downloaded);
    }

    /**
     * Selecting the current file again does nothing, and file must be non-null because its length
     * is read first. With nothing selected yet, the map built in onCreate is merged into the new
     * file's map, so items tracked before the first selection are kept. Switching between two
     * files first registers and saves the old map, then builds or reuses the new one without
     * merging.
     */
    public final void selectFile(String file) {
        if (file.length() <= 0) return;

        if (cache != null) {
            if (file.equals(currentFile)) return;

            if (currentFile == null || currentFile.length() <= 0)
                setCurrentCache(file, true);
            else {
                // Registering first makes the registry hold this map under the old name, so
                // selecting that file again later reuses it instead of loading from scratch.
                registerCache(currentFile, cache);
                saveCache(currentFile);

                // No merge here, because the old map's entries belong to the old file and have
                // just been saved under it.
                setCurrentCache(file, false);
            }
        } else
            setCurrentCache(file, false);
    }

    /**
     * Plain download request: no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean downloadFile(String file) {
        return enqueueDownload(file, false, false, null);
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set; the merge itself
     * happens in AudioCacheLoaderReceiver. Files flagged by markNotFound and the current file are
     * skipped, and file must be non-null because its length is read first.
     */
    public final void loadForMerge(String file) {
        if (file.length() <= 0) return;

        // If we know this isn't there, don't try.
        boolean notFound = false;
        if (file != null && file.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean("notfound_" + file, false);
        }
        if (notFound) return;

        if (!file.equals(currentFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.garlevel.matrood.extra.FILENAME", file);
            intent.putExtra("com.garlevel.matrood.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Returns true when the key is already pending, already cached with its file present, or
     * handed to FileDownloader. Only a download handed to FileDownloader counts one active
     * download and raises the foreground notification.
     */
    public final boolean enqueueDownload(String file, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key already pending counts as success even with overwrite set, so a second request
        // does not start a second download.
        if (isPending(file)) return true;

        if (cache == null || file == null || file.length() <= 0) return false;

        // Without overwrite, an item whose file still exists on disk is marked READY and reported
        // as ALREADY_IN_CACHE; if the file is gone the code falls through and downloads it again.
        if (!overwrite && cache.isInCache(file)) {
            String path = cache.getFilePath(file);
            File f = new File(path);
            if (f != null && f.exists()) {
                cache.setState(file, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.garlevel.matrood.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.garlevel.matrood.extra.FROM_URI", file);
                intent.putExtra("com.garlevel.matrood.extra.TO_PATH", path);
                broadcaster.sendBroadcast(intent);
                return true;
            }
        }

        // With no network nothing is queued, the item state is left as it was, and false is
        // returned.
        if (NetworkUtils.isAvailable()) {
            cache.setState(file, CacheItem.CacheState.QUEUED);
            // The cache directory is created before the target path is made, so the downloader has
            // a directory to write into.
            new File(cache.getDirectory()).mkdirs();
            // A new target path is generated and stored on the item, then read back from the map
            // for the Intent.
            String path = cache.createFilePath(file);
            cache.setPath(file, path);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.garlevel.matrood.extra.FROM_URI", file);
            intent.putExtra("com.garlevel.matrood.extra.TO_PATH", cache.getFilePath(file));
            intent.putExtra("com.garlevel.matrood.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.garlevel.matrood.extra.AUTOPLAY", autoplay);
            // The current cache file name travels with the download so the receivers can tell
            // whether a result belongs to the selected file or must go to the updater.
            intent.putExtra("com.garlevel.matrood.extra.AUDIO_CACHE_FILENAME", currentFile);
            intent.putExtra("com.garlevel.matrood.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null)
                intent.putExtra("com.garlevel.matrood.extra.AUTOPLAY_INTENT", autoplayIntent);
            // OVERWRITE is sent as false whatever the argument; the argument only decides whether
            // the existing-file check above is skipped.
            intent.putExtra("com.garlevel.matrood.extra.OVERWRITE", false);
            ArrayList<String> unacceptable = new ArrayList<String>();
            unacceptable.add("text/html");
            // "text/html" is not accepted, so an HTML page returned in place of audio fails.
            intent.putStringArrayListExtra("com.garlevel.matrood.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            // Each download raises the count and puts the service in the foreground with the
            // shared notification, whose text and progress are later filled by PROGRESS
            // broadcasts.
            Notification note = getNotificationBuilder().setContentText("").build();
            activeDownloads++;
            startForeground(R.id.audio_download_notification, note);
            startService(intent);
            // Marking the key pending lets the receivers match its finish to the count raised
            // above.
            addPending(file);
            return true;
        }

        return false;
    }

    /**
     * Returns false with no map, a null or empty name, no network, or a key not in the cache. With
     * no stored path it returns true and changes nothing. If the file is already missing, the item
     * is reset to not downloaded and READY at once.
     */
    public final boolean deleteDownload(final String filename) {
        if (cache == null || filename == null || filename.length() <= 0)
            return false;

        if (!NetworkUtils.isAvailable()) return false;

        if (!cache.isInCache(filename)) {
            return false;
        }

        final String path = cache.getFilePath(filename);

        if (path == null || path.length() <= 0) return true;

        File file = new File(path);
        if (file == null || !file.exists()) {
            cache.setDownloaded(filename, false);
            cache.setState(filename, CacheItem.CacheState.READY);
            return true;
        }

        // Deletion runs in FileDeleteTask; the item is reset only when it succeeds, and a DELETED
        // or ERROR broadcast follows either way.
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            // This is invoked when the deletion of the downloaded file is finished.
            @Override
            public final void onDeleteResult(boolean success) {
                if (success) {
                    cache.setDownloaded(filename, false);
                    cache.setState(filename, CacheItem.CacheState.READY);
                    broadcastDeleted(filename, path);

                } else {
                    broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                }
            }
        }).execute(path);

        // True means the deletion was started or was not needed, not that the file is already
        // gone.
        return true;
    }

    /**
     * False when the set has been dropped to null or the key is null.
     */
    final boolean isPending(String file) {
        if (pendingDownloads == null || file == null)
            return false;

        return pendingDownloads.contains(file);
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is current, so callers get an item in
     * every case.
     */
    public final CacheItem getItem(String file) {
        if (cache != null)
            return cache.getItem(file);

        return CacheItem.empty();
    }

    /**
     * False when no map is current.
     */
    public final boolean isTracked(String file) {
        if (cache != null)
            return cache.isTracked(file);

        return false;
    }

    /**
     * False when no map is current.
     */
    public final boolean isInCache(String file) {
        if (cache != null)
            return cache.isInCache(file);

        return false;
    }

    /**
     * Empty string rather than null when no map is current.
     */
    public final String getFilePath(String file) {
        return cache != null ? cache.getFilePath(file) : "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this same instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Sets up the broadcaster, the notification channel and the map before registering
        // receivers, since every receiver uses broadcaster and cache.
        super.onCreate();

        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; this one is low importance, hidden on the
        // lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // AudioCacheMap.EMPTY is replaced with a map of this service's own, so downloads and state
        // changes work before any file is selected; this map becomes the base for the first
        // selectFile.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(removalListener);
        cache.stateListener = itemListener;

        IntentFilter filter;

        // All five FileDownloader results, from downloading and progress to completion,
        // cancellation and error, arrive in one receiver.
        if (downloaderReceiver == null) {
            filter = new IntentFilter("com.garlevel.matrood.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garlevel.matrood.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.garlevel.matrood.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.garlevel.matrood.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garlevel.matrood.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcaster.registerReceiver(downloaderReceiver, filter);
        }

        // Registering the saver receiver also resets savingFile, so no save counts as in flight.
        if (saverReceiver == null) {
            filter = new IntentFilter("com.garlevel.matrood.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.garlevel.matrood.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garlevel.matrood.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }

        // Registering the loader receiver also resets loadingFile, so no load counts as in flight.
        if (loaderReceiver == null) {
            filter = new IntentFilter("com.garlevel.matrood.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garlevel.matrood.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.garlevel.matrood.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garlevel.matrood.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        // Results of AudioCacheUpdater, which records downloads belonging to a cache file other
        // than the selected one.
        if (updaterReceiver == null) {
            filter = new IntentFilter("com.garlevel.matrood.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.garlevel.matrood.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.garlevel.matrood.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcaster.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no late result changes the map while it is being
        // saved and detached.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSaver registers the map before starting the save, so it stays in the registry after
        // the field is cleared below.
        saveIfChanged();

        // Detaching the listeners stops the registered map from calling into this destroyed
        // instance; setCurrentCache attaches them again if the map is reused.
        if (cache != null) {
            cache.stateListener = null;
            cache.removalListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The Intent and its action must be non-null, since the action is compared directly.
        String action = intent.getAction();
        if (action.equals("com.garlevel.matrood.AudioCache.action.START")) {
            // START only brings the service up so that onCreate runs; every branch returns
            // START_NOT_STICKY, so the system does not recreate the service after killing it
            // without pending Intents.
            return START_NOT_STICKY;
        } else if (action.equals("com.garlevel.matrood.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.garlevel.matrood.extra.FILENAME");
            // Without a file name the current file is used; if neither is set the name stays empty
            // and startSaver ignores it.
            if ((filename == null || filename.length() <= 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            // With ONLY_IF_CHANGED set, the save happens only when a change came after the last
            // confirmed save.
            if (!intent.getBooleanExtra("com.garlevel.matrood.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
                saveCache(filename);
        } else if (action.equals("com.garlevel.matrood.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.garlevel.matrood.extra.FILENAME");
            // Same fallback to the current file; a name that is still empty or already loading is
            // dropped by loadFile.
            if ((filename == null || filename.length() <= 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            loadFile(filename);
        } else if (action.equals("com.garlevel.matrood.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.garlevel.matrood.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.garlevel.matrood.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.garlevel.matrood.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.garlevel.matrood.extra.AUTOPLAY", false);
            // The optional autoplay PendingIntent is passed on with the download request.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.garlevel.matrood.extra.AUTOPLAY_INTENT");
            enqueueDownload(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.garlevel.matrood.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.garlevel.matrood.extra.FROM_URI");
            // deleteDownload returns early for a null key, so a DELETE Intent without FROM_URI
            // does nothing.
            deleteDownload(key);
        }

        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * Handles loader results. Merge-and-delete loads fold another cache file into the current map,
     * while normal loads are applied only when they are for the selected file.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garlevel.matrood.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.garlevel.matrood.extra.FILENAME");
                if (file == null || file.length() <= 0) return;

                // Merge-and-delete: the map loaded for the other file is taken from the registry,
                // the current map is merged into it, and it becomes current under currentFile. The
                // other file's stored copy is then deleted, flagged not found and dropped from the
                // registry, so it is not merged twice.
                boolean mergeAndDelete = intent.getBooleanExtra("com.garlevel.matrood.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    boolean handled = false;
                    // A merge load for the selected file itself is not applied.
                    if (file != null && file.length() > 0 && !file.equals(currentFile)) {
                        AudioCacheMap existing = getCache(file);
                        if (existing != null) {
                            if (existing != null) {
                                existing.removalListener = removalListener;
                                existing.stateListener = itemListener;

                                if (existing != cache && cache != null) {
                                    existing.merge(cache);
                                }

                                cache = existing;
                                registerCache(currentFile, cache);
                            }

                            // getFileStreamPath resolves the name in the app's private files
                            // directory; the deletion result is not used.
                            File f = getFileStreamPath(file);
                            final String path = f.getAbsolutePath();
                            if (f.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onDeleteResult(boolean success) {
                                    }
                                }).execute(path);
                            }
                            markNotFound(AudioCacheService.this, file);
                            if (file != null && file.length() > 0 && cacheMaps != null)
                                cacheMaps.remove(file);
                            handled = true;
                        }
                    }
                    // Stamping lastChangeTime makes the merged map count as unsaved, so the next
                    // save writes it.
                    if (handled) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                    }

                    // A merge load returns here without touching loadingFile, which loadForMerge
                    // never sets.
                    return;
                }

                // A normal load is applied only if it is still the selected file. A load finished
                // after the user switched away is ignored, but no longer counts as in flight.
                if (file.equals(currentFile)) {
                    // The map is already registered under file by then, so this reuses it and
                    // attaches the listeners again.
                    setCurrentCache(file, true);
                    if (file.equals(queuedFile)) queuedFile = "";
                    // Stamping lastChangeTime marks the freshly loaded map as unsaved, so a save
                    // with ONLY_IF_CHANGED still writes it.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(file);
                    loadingFile = "";
                } else if (file.equals(loadingFile)) {
                    loadingFile = "";
                }

            } else if ("com.garlevel.matrood.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.garlevel.matrood.extra.FILENAME");
                // Only the load in flight is reported; a cancellation for any other file is
                // ignored.
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }

            } else if ("com.garlevel.matrood.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.garlevel.matrood.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.garlevel.matrood.extra.MERGE_AND_DELETE", false);
                // For a merge load a missing file is only remembered, with no error broadcast, so
                // loadForMerge skips it later.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, file);
                } else if (file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }

            } else if ("com.garlevel.matrood.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.garlevel.matrood.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.garlevel.matrood.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without a broadcast.
                if (!mergeAndDelete && file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }

            }
        }
    }

    /**
     * Saver results are matched against savingFile, so a result for any other file is ignored.
     * Each outcome clears savingFile and then starts the load waiting in queuedFile, if there is
     * one.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garlevel.matrood.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.garlevel.matrood.extra.FILENAME");
                if (file == null || !file.equals(savingFile)) return;

                // Confirms the time the save started, which clears hasUnsavedChanges until the
                // next state change.
                lastSaveTime = saveStartTime;
                Intent broadcast = new Intent();
                broadcast.setAction("com.garlevel.matrood.AudioCache.broadcast.SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.garlevel.matrood.extra.FILENAME", file);
                // Rebroadcast under this service's own SAVED action with the cache file name.
                broadcaster.sendBroadcast(broadcast);
                savingFile = "";
                if (queuedFile != null && queuedFile.length() > 0) {
                    loadFile(queuedFile);
                    // loadFile clears queuedFile itself when it starts that file; this reset also
                    // covers the case where loadFile returned early because the file was already
                    // loading.
                    queuedFile = "";
                }

            } else if ("com.garlevel.matrood.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.garlevel.matrood.extra.FILENAME");
                if (file == null || !file.equals(savingFile)) return;

                // A cancelled save is reported with the cache file name and leaves lastSaveTime
                // unchanged, so the changes still count as unsaved.
                broadcastCancelled(file);
                savingFile = "";
                if (queuedFile != null && queuedFile.length() > 0) {
                    loadFile(queuedFile);
                    queuedFile = "";
                }

            } else if ("com.garlevel.matrood.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.garlevel.matrood.extra.FILENAME");
                if (file == null || !file.equals(savingFile)) return;

                // A failed save is reported as a generic error and leaves lastSaveTime unchanged.
                broadcastError();
                savingFile = "";
                if (queuedFile != null && queuedFile.length() > 0) {
                    loadFile(queuedFile);
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in another cache file. Each result
     * for a pending key releases it and lowers the active download count.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garlevel.matrood.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.garlevel.matrood.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                String path = intent.getStringExtra("com.garlevel.matrood.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.garlevel.matrood.extra.AUTOPLAY", false);
                // If AUTOPLAY is set, the PendingIntent is sent now; a PendingIntent that was
                // cancelled is ignored.
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.garlevel.matrood.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ex) {
                            // Nothing can be done about this.
                        }
                    }
                }

                // Only a key still pending lowers the count. Example: with two active downloads,
                // the first finish leaves 1 and the service stays in the foreground; the second
                // leaves 0, starts a save if needed and removes the notification.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return;
                }

                // A key that was not pending is still reported as downloaded, but the count is
                // left alone.
                broadcastDownloaded(key, path);

            } else if ("com.garlevel.matrood.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.garlevel.matrood.extra.KEY");
                if (key == null || key.length() <= 0) return;

                // Cancellations and errors only release a pending key and lower the count; no
                // broadcast is sent for them here.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            } else if ("com.garlevel.matrood.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.garlevel.matrood.extra.KEY");
                if (key == null || key.length() <= 0) return;

                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            }
        }
    }

    /**
     * Each FileDownloader broadcast carries the cache file name the download was started for. An
     * event is applied to the current map when that name is the selected file or when the map
     * already tracks the key.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.garlevel.matrood.extra.AUDIO_CACHE_FILENAME");
            boolean inCurrentFile = filename != null && filename.equals(currentFile);
            String key, path;

            // Marks the item DOWNLOADING, adds it to the pending set and rebroadcasts it under
            // this service's own action; the later checks do not match this action, so it ends
            // here.
            if ("com.garlevel.matrood.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra("com.garlevel.matrood.extra.FROM_URI");
                if (key == null || key.length() <= 0) return;

                if (inCurrentFile || cache.isTracked(key)) {
                    path = intent.getStringExtra("com.garlevel.matrood.extra.TO_PATH");
                    cache.setState(key, CacheItem.CacheState.DOWNLOADING);
                    addPending(key);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.garlevel.matrood.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.garlevel.matrood.extra.FROM_URI", key);
                    broadcast.putExtra("com.garlevel.matrood.extra.TO_PATH", path);
                    broadcaster.sendBroadcast(broadcast);
                }

            }

            if ("com.garlevel.matrood.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                key = intent.getStringExtra("com.garlevel.matrood.extra.FROM_URI");
                if (key == null || key.length() <= 0) return;

                if (inCurrentFile || cache.isTracked(key)) {
                    path = intent.getStringExtra("com.garlevel.matrood.extra.TO_PATH");
                    // The item is marked downloaded and DOWNLOADED before autoplay fires, so a
                    // player started by the PendingIntent sees it ready.
                    cache.setDownloaded(key, true);
                    cache.setState(key, CacheItem.CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.garlevel.matrood.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.garlevel.matrood.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // Nothing can be done about this.
                            }
                        }
                    }

                    // For the selected file the finish counts as pending even if the key was not
                    // in the set, so the count still drops.
                    boolean wasPending = false;
                    if (inCurrentFile || isPending(key)) {
                        wasPending = true;
                    }
                    // The key leaves the pending set whether or not it counted, and the set is
                    // dropped to null once empty.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);
                    if (wasPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // A download for the selected file is complete here; any other goes on to the
                // updater, even when the current map also tracked the key and was updated above.
                if (inCurrentFile) return;

                // The download belongs to another cache file: let the updater record it there.
                path = intent.getStringExtra("com.garlevel.matrood.extra.TO_PATH");
                // The cache file name, key and path are all needed to record the download in
                // another file, so a missing one ends the handling.
                if (filename == null || filename.isEmpty()
                        || key == null || key.isEmpty()
                        || path == null || path.isEmpty())
                    return;

                Context appContext = getApplicationContext();
                Intent updateIntent = new Intent("com.garlevel.matrood.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                        appContext, AudioCacheUpdater.class);
                // All extras of the downloader broadcast are copied, including any autoplay
                // settings, and the cache file name, key and path are then set under the names KEY
                // and PATH.
                if (intent != null)
                    updateIntent.putExtras(intent.getExtras());
                updateIntent.putExtra("com.garlevel.matrood.extra.AUDIO_CACHE_FILENAME", filename);
                updateIntent.putExtra("com.garlevel.matrood.extra.KEY", key);
                updateIntent.putExtra("com.garlevel.matrood.extra.PATH", path);
                // The updater runs as a foreground service; its result returns through
                // AudioCacheUpdaterReceiver.
                android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                return;
            }

            if ("com.garlevel.matrood.FileDownloader.broadcast.PROGRESS".equals(action)) {
                key = intent.getStringExtra("com.garlevel.matrood.extra.FROM_URI");
                if (key == null || key.length() <= 0) return;

                // Progress only updates the notification; the map's progress field is not touched
                // here.
                if (inCurrentFile || cache.isTracked(key)) {
                    long progressBytes = intent.getLongExtra("com.garlevel.matrood.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.garlevel.matrood.extra.TOTAL_BYTES", 0);
                    // The local filename is reused for the notification text: the last segment of
                    // the target path, split on a slash or, when there is none, a backslash.
                    // Example: /data/cache/a.mp3 gives a.mp3, and a path without separators is
                    // shown whole.
                    filename = "";
                    String destPath = intent.getStringExtra("com.garlevel.matrood.extra.TO_PATH");
                    if (destPath != null) {
                        int n = destPath.lastIndexOf('/');
                        if (n < 0)
                            n = destPath.lastIndexOf('\\');
                        if (n >= 0)
                            filename = destPath.substring(n + 1);
                        else
                            filename = destPath;
                    }

                    // The byte counts are cast to int for setProgress, with the total as maximum
                    // and indeterminate mode off.
                    Notification note = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, note);
                }

            } else if ("com.garlevel.matrood.FileDownloader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.garlevel.matrood.extra.FROM_URI");
                if (key == null || key.length() <= 0) return;

                if (inCurrentFile || cache.isTracked(key)) {
                    // The item becomes CANCELLED, and a pending key or one for the selected file
                    // lowers the count as a finished download does.
                    cache.setState(key, CacheItem.CacheState.CANCELLED);
                    if (inCurrentFile || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.garlevel.matrood.FileDownloader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.garlevel.matrood.extra.FROM_URI");
                if (key == null || key.length() <= 0) return;

                if (inCurrentFile || cache.isTracked(key)) {
                    // The item becomes ERROR. A message from the downloader goes out in an ERROR
                    // broadcast under the FILE extra; without one, a generic error is sent.
                    cache.setState(key, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.garlevel.matrood.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.garlevel.matrood.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.garlevel.matrood.extra.FILE", message);
                        broadcaster.sendBroadcast(broadcast);

                    } else
                        broadcastError();

                    // Releases the key and lowers the count as for a finished download, so a
                    // failure does not leave the service in the foreground.
                    if (inCurrentFile || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            }
        }
    }
}
