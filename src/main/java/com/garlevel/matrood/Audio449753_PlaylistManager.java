/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a CANCEL request is caught on the main thread in onStartCommand and flags the loader or
 * expander in flight. Each stage records its PlaylistStatus both in a volatile field and in
 * SharedPreferences, so other components can poll it through the static status helpers. Results go
 * out as local broadcasts. The loaded or expanded playlist is kept in the static currentPlaylist,
 * which EXPAND and SAVE read, so a load or setCurrentPlaylist must come first for either to do
 * anything.
 */
package com.garlevel.matrood;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio449753_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives service instances; broadcastPlaylistLoaded, broadcastPlaylistExpanded
   * and setCurrentPlaylist replace it.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand and onDestroy touch these on the main thread while
   * onHandleIntent uses them on the worker thread. They keep the last loader or expander after its
   * request ends.
   */
  private volatile Playlist.PlaylistFile loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Nothing here resets it, so after a CANCEL every later LOAD or EXPAND handled by this instance
   * reports a cancelled result.
   */
  private volatile boolean cancelRequested;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio449753_PlaylistManager()
  {
    super("Audio449753_PlaylistManager");
  }

  /**
   * Prefix shared by every action and broadcast name this service uses.
   */
  public static String getActionPrefix()
  {
    return "com.garlevel.matrood.Audio449753.PlaylistManager.";
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Handled here because the worker thread is busy with the request being cancelled. The intent
    // still goes to super, which queues it, and onHandleIntent's last branch ignores it.
    if ((intent != null) && ("com.garlevel.matrood.Audio449753.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelRequested = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish; only a pending or running load is marked cancelled.
    if (this.status != PlaylistStatus.SAVING)
    {
      if ((this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
        this.loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
      }
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.garlevel.matrood.Audio449753.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.garlevel.matrood.PlaylistManager.extra.FILENAME");
        // Defaults to one day when the extra is absent; createLoadIntent always passes 0, which
        // accepts any age.
        long maxAgeMilliseconds = intent.getLongExtra("com.garlevel.matrood.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
          // Checked after loading because a CANCEL may arrive while load runs; this overrides
          // whatever status loadPlaylist set.
          if ((this.cancelRequested) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          if (playlist != null) {
            broadcastPlaylistLoaded(playlist, filename);
          } else {
            // The broadcast carries the status loadPlaylist left, such as STALE, NOT_FOUND or
            // ERROR_LOADING.
            broadcastPlaylistNotLoaded(filename);
          }
        }
      }
      else if ("com.garlevel.matrood.Audio449753.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist originalPlaylist = currentPlaylist;
        if (originalPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = originalPlaylist.id;
        // All four ids are needed: a missing extra leaves 0, and Resources.getStringArray throws
        // NotFoundException for an id that does not exist.
        int filesResId = intent.getIntExtra("com.garlevel.matrood.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.garlevel.matrood.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.garlevel.matrood.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.garlevel.matrood.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.garlevel.matrood.PlaylistManager.extra.FILENAME");
        // A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.garlevel.matrood.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        Playlist expandedPlaylist = null;
        if (this.cancelRequested)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, originalPlaylist.id);
        }
        else if (originalPlaylist != null)
        {
          Resources res = getResources();
          if (res != null)
          {
            this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
            if (this.expander != null)
            {
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);

              // Metadata is copied from the original so the expanded playlist keeps it; expand
              // takes the four resource arrays.
              this.expander.description = originalPlaylist.description;
              this.expander.artwork = originalPlaylist.artwork;
              this.expander.source = originalPlaylist.source;
              this.expander.category = originalPlaylist.category;
              expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // Cancellation takes precedence over a result, so a playlist built after a cancel is
        // dropped.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        }
        else if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // A running service that plays this playlist takes up the expanded one;
          // broadcastPlaylistExpanded then makes it current.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          broadcastPlaylistExpanded(expandedPlaylist);
          // Saving runs after the broadcast, so listeners see EXPANDED first, and the status then
          // moves to SAVING and then to SAVED or ERROR_SAVING.
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, filename);
          }
        }
        else if (!this.cancelRequested)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if ("com.garlevel.matrood.Audio449753.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra("com.garlevel.matrood.PlaylistManager.extra.FILENAME");
        // Saves whatever playlist is current; savePlaylist rejects a null playlist or an empty
        // filename.
        savePlaylist(currentPlaylist, filename);
      }
      else
      {
        "com.garlevel.matrood.Audio449753.PlaylistManager.action.CANCEL".equals(action);
      }
    }
  }

  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.garlevel.matrood.Audio449753.PlaylistManager.action.LOAD", null, context, Audio449753_PlaylistManager.class);

    intent.putExtra("com.garlevel.matrood.PlaylistManager.extra.FILENAME", filename);
    // 0 disables the age check in loadPlaylist.
    intent.putExtra("com.garlevel.matrood.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
  {
    // Stored in the field before load starts, so a CANCEL arriving meanwhile can mark this loader.
    this.loader = new Playlist.PlaylistFile();
    if (this.loader != null) {
      try
      {
        long now = System.currentTimeMillis();

        this.loader.load(this, filename);
        if ((this.loader.isCancelled()) || (this.loader.hasFailed())) {
          if (this.loader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return null;
        }
        // With a one-day limit of 86,400,000 ms, a file stamped 90,000,000 ms before now is STALE.
        // A timestamp later than now gives a negative age, which is also STALE.
        long age = now - this.loader.timestamp;

        // A non-positive maximum age accepts a playlist of any age
        if ((maxAgeMilliseconds > 0L) && ((age < 0L) || (age > maxAgeMilliseconds)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        // FRESH is set only after toPlaylist returns, so a failure there leaves LOADING.
        Playlist playlist = this.loader.toPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      }
      catch (FileNotFoundException ex)
      {
        // Gets its own status; the caller's not-loaded broadcast then carries NOT_FOUND.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return null;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // The field now holds the saver, and onDestroy leaves it alone while the status is SAVING.
    this.loader = new Playlist.PlaylistFile(playlist);
    if (this.loader != null) {
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * Reads the status persisted by setStatus, so any component with a context can call it even when
   * the service is not running. It returns UNKNOWN when nothing is stored, and valueOf throws if
   * the stored name matches no constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = context.getSharedPreferences("com.garlevel.matrood.Audio449753.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  private void setStatus(PlaylistStatus status)
  {
    this.status = status;

    SharedPreferences prefs = getSharedPreferences("com.garlevel.matrood.Audio449753.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null)
      {
        edit.putString("STATUS", status.name());
        // commit writes synchronously, so the new status is stored before any broadcast that
        // follows.
        edit.commit();
      }
    }
  }

  private void broadcastPlaylistLoaded(Playlist playlist, String filename)
  {
    if (playlist != null)
    {
      Intent intent = new Intent();
      intent.setAction("com.garlevel.matrood.Audio449753.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Set before sending, so receivers that call getCurrentPlaylist see the new playlist.
      currentPlaylist = playlist;
      intent.putExtra("com.garlevel.matrood.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.garlevel.matrood.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      this.broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistNotLoaded(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.garlevel.matrood.Audio449753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.garlevel.matrood.PlaylistManager.extra.STATUS", this.status.name());
    intent.putExtra("com.garlevel.matrood.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistExpanded(Playlist playlist)
  {
    if (playlist != null)
    {
      Intent intent = new Intent();
      intent.setAction("com.garlevel.matrood.Audio449753.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist = playlist;
      intent.putExtra("com.garlevel.matrood.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      this.broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.garlevel.matrood.Audio449753.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.garlevel.matrood.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.garlevel.matrood.Audio449753.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Takes this.status at call time, which is why every caller sets the error status first.
    intent.putExtra("com.garlevel.matrood.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.garlevel.matrood.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.garlevel.matrood.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus currentStatus = getStatus(context);
    // EXPANDING also counts as loading.
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus currentStatus = getStatus(context);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
}
