package com.garlevel.matrood;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the cache file FILENAME of the files dir into an AudioCacheMap and registers the map with
 * AudioCacheService under that name before it broadcasts LOADED; FILE_NOT_FOUND, CANCELLED (the
 * service was stopped meanwhile) or ERROR otherwise. FILENAME and MERGE_AND_DELETE are echoed.
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager broadcaster;
    /**
     * Set by onDestroy on the main thread and read on the worker thread; volatile makes the change
     * visible there.
     */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garlevel.matrood.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            // A map loaded after the service was stopped is dropped, not registered.
            if (stopped) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            result = "ERROR";
        }
        // The result is the last part of the action, so receivers register for each outcome
        // separately.
        Intent broadcast = new Intent("com.garlevel.matrood.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garlevel.matrood.extra.FILENAME", filename);
        broadcast.putExtra("com.garlevel.matrood.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.garlevel.matrood.extra.MERGE_AND_DELETE", false));
        broadcaster.sendBroadcast(broadcast);
    }
}
