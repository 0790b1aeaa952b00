package com.garlevel.matrood;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that cache file, then
 * broadcasts SAVED, CANCELLED (the service was stopped meanwhile) or ERROR with FILENAME. It is
 * started as a foreground service, so it shows a notification while it works, and so is
 * AudioCacheUpdater, which shares that setup.
 */
public class AudioCacheSaver extends IntentService {
    LocalBroadcastManager broadcaster;
    /**
     * Set on the main thread by onDestroy and read on the worker thread; volatile makes the change
     * visible there.
     */
    volatile boolean stopped;

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    /** A service that writes a cache file as this one does, with its own work. */
    AudioCacheSaver(String name) {
        super(name);
    }

    /** The notification of a service that writes a cache file, on AudioCacheService's channel. */
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started as foreground must call startForeground soon after it starts, so this
        // runs on every start, before the intent is queued for the worker.
        startForeground(R.id.audio_cache_save_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    /** SAVED once the map is in the file, or CANCELLED when the service was stopped first. */
    String save(AudioCacheMap map, String filename) throws Exception {
        // Checked once before the write; a stop during the write does not cancel it.
        if (stopped) {
            return "CANCELLED";
        }
        map.save(this, filename);
        return "SAVED";
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garlevel.matrood.extra.FILENAME");
        String result;
        try {
            // Every exception from the lookup or the write is reported as ERROR rather than thrown
            // from the worker.
            result = save(AudioCacheService.getCache(filename), filename);
        } catch (Exception e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.garlevel.matrood.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garlevel.matrood.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcast);
    }
}
