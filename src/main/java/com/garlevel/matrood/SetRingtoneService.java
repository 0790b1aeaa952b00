package com.garlevel.matrood;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sets a track as the ringtone, notification sound or alarm sound (AUDIO_ITEM, RINGTONE_TYPE, a
 * RingtoneManager type): registers a copy of its audio, an asset of AUDIO_FOLDER or a URL, with
 * the media store in the shared folder of that kind of sound, and makes it the default sound of
 * the type. Broadcasts RINGTONE_SET with the entry in RINGTONE_URI, or ERROR with the reason in
 * ERROR_MESSAGE; a failed copy leaves no entry.
 */
public class SetRingtoneService extends Service {
    private static final String PREFIX = "com.garlevel.matrood.SetRingtoneService.";

    /**
     * One thread, so requests run one at a time in arrival order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A request without a type sets the ringtone.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The copy does network or file I/O, so it runs off the main thread.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                Intent result = new Intent(PREFIX + "RINGTONE_SET");
                try {
                    result.putExtra(PREFIX + "RINGTONE_URI", setAsSound(item, folder, type));
                } catch (IOException | RuntimeException e) {
                    // A new intent, so an error never carries a RINGTONE_URI; the type is still
                    // added below.
                    result = new Intent(PREFIX + "ERROR").putExtra("com.garlevel.matrood.extra.ERROR_MESSAGE", e.toString());
                }
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra(PREFIX + "RINGTONE_TYPE", type);
                LocalBroadcastManager.getInstance(SetRingtoneService.this).sendBroadcast(result);
                // Stops only if no later start arrived, so a request still queued on the worker
                // gets to run.
                stopSelf(startId);
            }
        });
        // Not restarted after being killed, so onStartCommand never sees a null intent from a
        // restart.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Queued requests still finish; no new ones are accepted.
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** The media store's entry of the copy, now the default sound of the type. */
    private Uri setAsSound(AudioItem item, String folder, int type) throws IOException {
        String name = Uri.parse(item.url).getLastPathSegment();
        // Any type other than ringtone or notification is filed as an alarm.
        String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        // Guessed from the file extension only; null when the extension is unknown.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // the media store places the file from Android 10 on; before, it takes the path given
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File shared = Environment.getExternalStoragePublicDirectory(directory);
            shared.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(shared, name).getPath());
        }
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // The insert gives null instead of throwing when the media store refuses the entry.
        if (uri == null) {
            throw new IOException("The media store did not take " + name);
        }
        try (InputStream in = Playlist.open(this, folder, item.url); OutputStream out = getContentResolver().openOutputStream(uri)) {
            Playlist.copy(in, out);
        } catch (IOException | RuntimeException e) {
            // Removes the half-written entry so a failed copy leaves none, then rethrows to send
            // ERROR.
            getContentResolver().delete(uri, null, null);
            throw e;
        }
        // Reached only after a complete copy, so the default never points at a partial file.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri;
    }
}
