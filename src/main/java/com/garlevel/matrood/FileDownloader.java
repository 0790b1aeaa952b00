package com.garlevel.matrood;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time in the order asked. The file is
 * written beside TO_PATH and moved there once whole. The CANCEL action stops the key's download,
 * waiting or running. Each step is broadcast (DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or
 * ERROR) with the request's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class FileDownloader extends Service {
    private static final String EXTRA = "com.garlevel.matrood.extra.";
    private static final String BROADCAST = "com.garlevel.matrood.FileDownloader.broadcast.";

    /**
     * One thread runs the downloads in the order they were queued, so no two downloads run at
     * once.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** Keys waiting or running, and those of them whose download is cancelled. */
    private final Set<String> queued = new HashSet<>();
    private final Set<String> cancelled = new HashSet<>();
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String key = intent.getStringExtra(EXTRA + "FROM_URI");
        // queued is the lock for both sets, and every read or write of either set holds it.
        synchronized (queued) {
            if ("com.garlevel.matrood.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                // A key that is neither waiting nor running is answered CANCELLED at once, so the
                // caller always hears back.
                if (queued.contains(key))
                    cancelled.add(key);
                else
                    send("CANCELLED", intent, null);
            } else if (queued.add(key)) {
                worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        download(intent);
                    }
                });
            }
        }
        // The service is not restarted after its process is killed, so waiting downloads are lost
        // with it.
        return START_NOT_STICKY;
    }

    /** The downloads not yet done are cancelled; each still reports CANCELLED. */
    @Override
    public void onDestroy() {
        synchronized (queued) {
            cancelled.addAll(queued);
        }
        // shutdown() still runs the waiting tasks. Each one finds its key cancelled and broadcasts
        // CANCELLED.
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private boolean isCancelled(String key) {
        synchronized (queued) {
            return cancelled.contains(key);
        }
    }

    /**
     * Runs on the worker thread. It always ends with exactly one broadcast of DOWNLOADED,
     * CANCELLED or ERROR, and it always clears the key from both sets.
     */
    private void download(Intent request) {
        String key = request.getStringExtra(EXTRA + "FROM_URI");
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        File part = new File(target.getPath() + ".part");
        // Starting at CANCELLED means a download cancelled before it starts, or during the copy,
        // reports CANCELLED without further work.
        String result = "CANCELLED";
        String message = null;
        HttpURLConnection connection = null;
        try {
            if (!isCancelled(key)) {
                send("DOWNLOADING", request, null);
                connection = (HttpURLConnection) new URL(key).openConnection();
                // Connecting may take 15 s, and each read may wait up to 30 s.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null) connection.setRequestProperty("Accept", accept);
                int code = connection.getResponseCode();
                // Any status other than 200, 206 included, is an error.
                if (code != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + code);
                String type = connection.getContentType();
                // Parameters and case are dropped, so "Audio/MPEG; charset=x" becomes
                // "audio/mpeg". The refused list must hold lower-case types with no parameters.
                type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (refused != null && refused.contains(type))
                    throw new IOException(type);
                // The body goes to the .part file, so the target never holds a partial download.
                copy(connection, part, request);
                // A cancel ends the copy loop quietly. Checking here keeps a partial file from
                // being moved to the target.
                if (!isCancelled(key)) {
                    // renameTo reports failure by returning false, not by throwing, so the failure
                    // is raised as an exception here to report ERROR.
                    if (!part.renameTo(target)) throw new IOException(target.getPath());
                    result = "DOWNLOADED";
                }
            }
        } catch (IOException | RuntimeException e) {
            // A failure that follows a cancel is reported as CANCELLED, and it still carries the
            // message.
            result = isCancelled(key) ? "CANCELLED" : "ERROR";
            message = getString(R.string.download_failed, key, e.getMessage());
        } finally {
            if (connection != null) connection.disconnect();
            // After a successful rename there is no .part file left, and this delete does nothing.
            part.delete();
            synchronized (queued) {
                // The key is cleared before the broadcast, so a receiver that asks for the same
                // URI again gets a new download.
                queued.remove(key);
                cancelled.remove(key);
                if (queued.isEmpty()) stopSelf();
            }
            send(result, request, message);
        }
    }

    /** Copies the body into the file, reporting PROGRESS at each new percent (or 256 KB). */
    private void copy(HttpURLConnection connection, File file, Intent request) throws IOException {
        String key = request.getStringExtra(EXTRA + "FROM_URI");
        // This is -1 when the server sends no length.
        long total = connection.getContentLengthLong();
        long done = 0;
        long step = -1;
        byte[] buffer = new byte[16384];
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            int n;
            // Cancel is checked before every read, so a cancel stops the copy within one buffer of
            // 16 KB.
            while (!isCancelled(key) && (n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                done += n;
                // With a length known, this is the percent: 5,000,000 of 10,000,000 bytes gives
                // 50. Without a length, it counts whole 256 KB blocks: 600,000 bytes gives 2.
                long now = total > 0 ? done * 100 / total : done >> 18;
                // step starts at -1, so the first chunk is always reported.
                if (now != step) {
                    step = now;
                    // A copy is used so the byte counts don't stick to the request, which the
                    // later broadcasts also carry.
                    Intent progress = new Intent(request);
                    progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                    progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                    send("PROGRESS", progress, null);
                }
            }
        }
    }

    private void send(String what, Intent request, String message) {
        Intent broadcast = new Intent(BROADCAST + what);
        // IntentFilter matching needs every category of the intent, so receivers' filters must
        // also list CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is carried along, FROM_URI and TO_PATH among them.
        broadcast.putExtras(request);
        if (message != null) broadcast.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(broadcast);
    }
}
