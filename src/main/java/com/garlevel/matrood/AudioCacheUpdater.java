package com.garlevel.matrood;

import android.app.PendingIntent;
import android.content.Intent;

import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED records a finished download in the cache file AUDIO_CACHE_FILENAME, which is not
 * the current one: the map registered under that name (else the file as stored, or a new map)
 * gets KEY downloaded at PATH, and is saved to the file. It broadcasts SAVED, CANCELLED (the
 * service was stopped meanwhile) or ERROR with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT. It is
 * started as a foreground service with AudioCacheSaver's notification.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with any other action is dropped without a broadcast.
        if (!"com.garlevel.matrood.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;

        String filename = intent.getStringExtra("com.garlevel.matrood.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.garlevel.matrood.extra.KEY");
        String path = intent.getStringExtra("com.garlevel.matrood.extra.PATH");
        String result;
        try {
            // A registered map is changed in place, so its other users see the download, and then
            // it is written out.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // The path and the flag are set before the state, so a state listener that reads the
            // item sees both.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // CANCELLED skips the write, but a registered map keeps the change in memory.
            result = save(map, filename);
        } catch (Exception e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.garlevel.matrood.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garlevel.matrood.extra.KEY", key);
        broadcast.putExtra("com.garlevel.matrood.extra.PATH", path);
        broadcast.putExtra("com.garlevel.matrood.extra.AUTOPLAY", intent.getBooleanExtra("com.garlevel.matrood.extra.AUTOPLAY", false));
        // The autoplay extras are passed back whatever the result.
        PendingIntent autoplayIntent = intent.getParcelableExtra("com.garlevel.matrood.extra.AUTOPLAY_INTENT");
        broadcast.putExtra("com.garlevel.matrood.extra.AUTOPLAY_INTENT", autoplayIntent);
        broadcaster.sendBroadcast(broadcast);
    }
}
