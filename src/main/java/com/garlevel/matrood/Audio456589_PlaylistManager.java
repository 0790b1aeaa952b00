/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step writes a PlaylistStatus both to a
 * volatile field and to shared preferences, so other components can poll it through readStatus and
 * its helpers. A loaded or expanded playlist is kept in a static field shared with callers, and
 * AudioService is told of it first. Cancel requests skip the queue in onStartCommand: they set a
 * flag and cancel the active file loader or expander, and the worker thread checks for this once
 * its step returns.
 */
package com.garlevel.matrood;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio456589_PlaylistManager extends IntentService {
    /**
     * The loader or saver most recently created by loadPlaylist or savePlaylist. It is volatile
     * because onStartCommand and onDestroy touch it on the main thread while the worker thread
     * uses it.
     */
    private volatile Playlist.PlaylistFile fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent, and nothing in this class clears it, so it stays set for any
     * later intent handled by the same service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status last written by updateStatus. onDestroy reads it, and so do the
     * STATUS extras of broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance. LOAD and EXPAND replace it, and SAVE writes
     * out whatever it holds.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Audio456589_PlaylistManager() {
        super("Audio456589_PlaylistManager");
    }


    // ACTIONS and EXTRAS

    static Intent createLoadIntent(Context context, String path) {
        // The action is PREFIX plus "action.LOAD", so it matches the LOAD branch of
        // onHandleIntent.
        Intent intent = new Intent("com.garlevel.matrood.Audio456589.PlaylistManager.action.LOAD", null, context, Audio456589_PlaylistManager.class);
        intent.putExtra("com.garlevel.matrood.PlaylistManager.extra.FILENAME", path);
        // Load it no matter when it was originally saved
        intent.putExtra("com.garlevel.matrood.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static final String PREFIX = "com.garlevel.matrood.Audio456589.PlaylistManager.";

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * 86,400,000 ms, the staleness limit used when a LOAD intent carries no max-age extra.
     */
    private static final long ONE_DAY_MILLISECS = 24*60*60*1000;

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Reads the status persisted by updateStatus, so it works from any component without a service
     * instance and gives UNKNOWN when nothing has been stored. valueOf needs an exact constant
     * name, which updateStatus provides by storing name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus response = PlaylistStatus.UNKNOWN;
        // Use local storage to maintain status
        SharedPreferences prefs = context.getSharedPreferences("com.garlevel.matrood.Audio456589.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            response = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return response;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving, since an expand request
        // may save its result afterwards.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // LIFECYCLE

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we are not saving, try to stop the file work that is still in progress
        if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isRunning() || fileLoader.isPending())) {
            fileLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // INTENT HANDLER
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if ((Audio456589_PlaylistManager.getPrefix() + "action.LOAD").equals(action)) {
            updateStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.garlevel.matrood.PlaylistManager.extra.FILENAME");
            // Without this extra, a file older than one day is rejected. createLoadIntent passes
            // 0, which loadPlaylist treats as no age limit.
            final long maxAgeMillisecs = intent.getLongExtra("com.garlevel.matrood.PlaylistManager.extra.MAX_AGE_MILLISECS", ONE_DAY_MILLISECS);
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // The cancel flag, a cancelled loader or a cancelled expander each end the request
                // here, before the static playlist is replaced.
                if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // If loading was cancelled, report it instead of the playlist
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is set before the broadcast so receivers, which get
                        // only the id, can fetch the playlist with getCurrentPlaylist.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra("com.garlevel.matrood.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.garlevel.matrood.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached when loadPlaylist returned null without a cancel. STATUS then
                    // carries what loadPlaylist set, for example STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.garlevel.matrood.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.garlevel.matrood.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if ((Audio456589_PlaylistManager.getPrefix() + "action.EXPAND").equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            Playlist modifiedPlaylist = null;
            // Expanding works on the playlist already held in memory, so an earlier LOAD must have
            // succeeded in this process.
            Playlist originalPlaylist = Audio456589_PlaylistManager.loadedPlaylist;

            if (originalPlaylist == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = originalPlaylist.id;

            // Each id defaults to 0, so the intent must name all four string-array resources for
            // getStringArray to find them.
            int filesResourceId = intent.getIntExtra("com.garlevel.matrood.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResourceId = intent.getIntExtra("com.garlevel.matrood.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResourceId = intent.getIntExtra("com.garlevel.matrood.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResourceId = intent.getIntExtra("com.garlevel.matrood.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.garlevel.matrood.PlaylistManager.extra.FILENAME");
            // A missing filename passes this test, but savePlaylist then rejects it and reports
            // ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra("com.garlevel.matrood.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            // check if user canceled operation
            if (cancelled) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylist.id);
            } else if (originalPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // Built from the original id and name, so the expanded playlist keeps the id
                    // used by broadcasts and AudioService.
                    expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResourceId);
                        String[] titles = resources.getStringArray(titlesResourceId);
                        String[] descriptions = resources.getStringArray(descriptionsResourceId);
                        String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                        // Copy the playlist's properties to the expander
                        expander.playMode = originalPlaylist.playMode;
                        expander.repeatMode = originalPlaylist.repeatMode;
                        expander.currentIndex = originalPlaylist.currentIndex;

                        // The four arrays are passed side by side, and how their entries pair up
                        // is left to the expander.
                        modifiedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel that arrives during expand is detected here through the expander, even
            // though the flag test above had already passed.
            if (expander != null && expander.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (modifiedPlaylist != null) {
                updateStatus(PlaylistStatus.EXPANDED);
                // A running AudioService that plays this playlist takes up the expanded one. The
                // static field is swapped to the new one just after.
                AudioService.onPlaylistExpanded(modifiedPlaylist);
                if (modifiedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = modifiedPlaylist;
                    broadcastIntent.putExtra("com.garlevel.matrood.PlaylistManager.extra.PLAYLIST_ID", modifiedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                if (saveAfterExpanding) {
                    savePlaylist(modifiedPlaylist, filename);
                }
            } else if (!cancelled) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ((Audio456589_PlaylistManager.getPrefix() + "action.SAVE").equals(action)) {
            updateStatus(PlaylistStatus.SAVING);
            // Saves whatever the static field holds, so a null playlist ends in ERROR_SAVING.
            savePlaylist(Audio456589_PlaylistManager.loadedPlaylist, intent.getStringExtra("com.garlevel.matrood.PlaylistManager.extra.FILENAME"));
        } else if ((Audio456589_PlaylistManager.getPrefix() + "action.CANCEL").equals(action)) {
            // We will always read this from the onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, even while the worker is busy
        // with an earlier intent, so the flag and the cancels reach that running work.
        if (intent != null && (Audio456589_PlaylistManager.getPrefix() + "action.CANCEL").equals(intent.getAction())) {
            // We do not get added to the action queue,
            // but handle this immediately when we are called
            cancelled = true;

            if (fileLoader != null) {
                fileLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        fileLoader = new Playlist.PlaylistFile();
        if (fileLoader != null) {
            PlaylistStatus error = null;
            try {
                // Taken before the read so the time the read takes is not added to the file's age.
                long timeNow = System.currentTimeMillis();
                fileLoader.load(this, filename);
                // If loading was cancelled or failed, return no playlist
                if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
                    // A failed read is ERROR_LOADING; the caller then sees the cancel or sends
                    // PLAYLIST_NOT_LOADED.
                    if (fileLoader.hasFailed()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    // A cancel returns null with the status still LOADING, and the caller's cancel
                    // check then reports CANCELLED_LOADING.
                    return null;
                }

                // Example: a file saved two days ago under the default limit gives 172,800,000 >
                // 86,400,000, so it is STALE. A negative age means the timestamp lies in the
                // future.
                long fileAge = timeNow - fileLoader.timestamp;
                // Files older than the maximum age, or dated in the future, are stale
                if (maxAgeMillisecs > 0L && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                    updateStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = fileLoader.toPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist before the caller stores it in the static
                // field.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                error = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                error = PlaylistStatus.ERROR_LOADING;
            }

            if (error != null) {
                updateStatus(error);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Starts true so every path short of a completed save, whether a null playlist, an empty
        // name or an IOException, ends in ERROR_SAVING.
        boolean error = true;
        if (playlist != null
                && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // Stored in fileLoader so that onDestroy, seeing status SAVING, leaves it running.
            fileLoader = new Playlist.PlaylistFile(playlist);
            if (fileLoader != null) {
                try {
                    fileLoader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    error = false;

                    Intent intent = new Intent();
                    intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.garlevel.matrood.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (error) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Writes the field and the preferences together. commit writes synchronously, so the new
     * status is stored before any broadcast that follows, and receivers calling readStatus see it.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // Use local storage to maintain status
        SharedPreferences prefs = getSharedPreferences("com.garlevel.matrood.Audio456589.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * STATUS carries the current status name. Filename and playlist id are added only when known,
     * so receivers must expect either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlevel.matrood.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.garlevel.matrood.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.garlevel.matrood.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
