/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so readStatus, isLoading, isExpanding and
 * isSaving can report progress from any context. The last loaded or expanded playlist is kept in a
 * static field that outlives the service instance. An expand works from that playlist and a save
 * writes it. A CANCEL intent is handled in onStartCommand on the calling thread, which marks the
 * running loader or expander so the worker sees the cancel.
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

public class Audio452923_PlaylistManager extends IntentService {
	/**
	 * Define all actions recognized by this IntentService. Every Intent
	 * received by this IntentService must have one of these actions as its
	 * Intent action as returned by Intent.getAction().
	 */
	private static final String PREFS = "com.garlevel.matrood.Audio452923.PlaylistManager";
	/**
	 * Extra names use this prefix, not PREFIX, so EXTRA_FILENAME is
	 * "com.garlevel.matrood.PlaylistManager.extra.FILENAME" while INTENT_ACTION_LOAD is
	 * "com.garlevel.matrood.Audio452923.PlaylistManager.action.LOAD".
	 */
	private static final String LC_PREFIX = "com.garlevel.matrood.PlaylistManager.";
	private static final String PREFIX = PREFS + ".";
	private static final String INTENT_ACTION_PREFIX = PREFIX + "action.";
	public static final String INTENT_ACTION_LOAD = INTENT_ACTION_PREFIX + "LOAD";
	public static final String INTENT_ACTION_EXPAND = INTENT_ACTION_PREFIX + "EXPAND";
	public static final String INTENT_ACTION_SAVE = INTENT_ACTION_PREFIX + "SAVE";
	public static final String INTENT_ACTION_CANCEL = INTENT_ACTION_PREFIX + "CANCEL";

	/**
	 * Define broadcast intents that this {@link IntentService} sends in various
	 * scenarios.
	 */
	private static final String BROADCAST_ACTION_PREFIX = PREFIX + "broadcast.";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	/**
	 * Specify names of extras that this service understands.
	 */
	public static final String EXTRA_PREFIX = LC_PREFIX + "extra.";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	/**
	 * Static, so the playlist outlives each service instance; LOAD and EXPAND replace it, EXPAND
	 * and SAVE read it, and setCurrentPlaylist lets other code set it directly.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcaster;
	/**
	 * Holds the value setStatus wrote last; broadcastError and the NOT_LOADED broadcast send its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy reach these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set only by a CANCEL intent and never cleared, so later requests handled by this same
	 * instance also see it.
	 */
	private volatile boolean cancelled = false;

	public Audio452923_PlaylistManager() {
		super("Audio452923_PlaylistManager");
	}

	/**
	 * Create the Intent that would go to this {@link IntentService} to indicate
	 * that you want to load a new playlist from a file in internal storage.
	 * The max age is set to 0, so the file is loaded whatever its age.
	 * 
	 * @param context
	 *            the context to be passed to the new Intent
	 * @param fileName
	 *            name of the file in internal storage holding the playlist
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent intent = new Intent(INTENT_ACTION_LOAD, null, context, Audio452923_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Reads fileName into a fresh PlaylistFile kept in loader, where a cancel can reach it, and
	 * returns the playlist or null. When maxAgeMillisecs is above zero, a negative age or an age
	 * over the limit makes the result STALE. With the one-day default of 86,400,000 ms, a
	 * timestamp 25 hours old gives 90,000,000 and is stale, while a limit of 0 skips the check.
	 */
	private Playlist loadPlaylist(String fileName, final long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Taken before the read, so time spent reading does not add to the age.
				final long before = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled or failed read returns null, which the caller reports as not loaded;
				// a failed one is ERROR_LOADING.
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge = before - loader.timestamp;
					if ((maxAgeMillisecs > 0l) && ((fileAge < 0l) || (fileAge > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					loadedPlaylist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the new playlist before the caller broadcasts it.
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
			} catch (FileNotFoundException e) {
				// A missing file becomes NOT_FOUND rather than ERROR_LOADING; in both cases the
				// result is null.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Peek to see the last status the service was in.
	 * 
	 * @param contextWrapper
	 *            context used to read the stored status
	 * @return the stored status, or UNKNOWN if none was stored
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			String previousStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// name.
			statusValue = PlaylistStatus.valueOf(previousStatus);
		}
		return statusValue;
	}

	public static String getActionPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	private void savePlaylist(final Playlist toSave, final String fileName) {
		// A null playlist, a null or empty name, or an IOException all lead to ERROR_SAVING and an
		// error broadcast; only a completed save sends PLAYLIST_SAVED.
		if ((toSave != null) && (fileName != null) && !("".equals(fileName))) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in loader; onDestroy does not cancel the loader while the status is SAVING.
			loader = new Playlist.PlaylistFile(toSave);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as this returns.
	 * Callers set the status before broadcasting, because the broadcasts carry it.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends whatever status setStatus stored last, so each caller sets the failure status first.
	 */
	private void broadcastError(String sourceFileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (sourceFileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, sourceFileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus thisPackagesStatus = readStatus(contextWrapper);
		return (thisPackagesStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus thisPackagesStatus = readStatus(contextWrapper);
		// EXPANDING counts as loading here.
		return (thisPackagesStatus == PlaylistStatus.LOADING) || (thisPackagesStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus thisPackagesStatus = readStatus(contextWrapper);
		// EXPANDING also counts as saving, because an expand request can end by saving.
		return (thisPackagesStatus == PlaylistStatus.SAVING) || (thisPackagesStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast path uses it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expand already running on the worker thread instead of waiting behind it.
		if ((intent != null) && (INTENT_ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// The intent is still passed to super below, so CANCEL is also queued, and
			// onHandleIntent does nothing with it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while the status is SAVING; otherwise a pending or running loader
		// is marked CANCELLED. A pending or running expander is cancelled either way.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// An Intent is required for this service, so if none was supplied,
		// return immediately.
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (INTENT_ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Default max age is one day.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if ((fileName == null) || ("".equals(fileName))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;				
			}
			Playlist playlistToBroadcast = loadPlaylist(fileName, maxAgeMillisecs);
			// A cancel seen through the flag, the loader or the expander outranks any result, so a
			// playlist read just before the cancel is dropped.
			if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			if (playlistToBroadcast != null) {
				if (playlistToBroadcast != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast is sent, so receivers that call
					// getCurrentPlaylist see the new playlist.
					setCurrentPlaylist(playlistToBroadcast);
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistToBroadcast.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
				// ERROR_LOADING, as set in loadPlaylist.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcaster.sendBroadcast(broadcastIntent);
			}
		} else if (INTENT_ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist resultPlaylist = null;
			// Expansion works on the static current playlist, so a LOAD or setCurrentPlaylist must
			// come first; without one the request ends in ERROR_EXPANDING with no playlist id.
			Playlist originalPlaylist = getCurrentPlaylist();
			if (originalPlaylist != null) {
				String playlistId = originalPlaylist.id;
				// Each id names a string array resource read below; a missing extra becomes 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String saveAsFileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing name is not equal to the empty string, so only an empty name or a
				// false flag turns the save off; savePlaylist then reports ERROR_SAVING for a null
				// name.
				boolean saveAfterExpanding = (!"".equals(saveAsFileName))
						&& (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
				} else if (originalPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Initialize the Playlist Expander object used for this
						// operation.
						expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The original's descriptive fields are copied onto the expander
							// before building the result.
							expander.title = originalPlaylist.title;
							expander.author = originalPlaylist.author;
							expander.description = originalPlaylist.description;
							expander.version = originalPlaylist.version;
							expander.className = originalPlaylist.className;
							resultPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after expand returns, so a cancel that arrives during expansion discards
				// its result.
				if ((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (resultPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// A running service that plays this playlist takes up the expanded one.
					AudioService.onPlaylistExpanded(resultPlaylist);
					if (resultPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(resultPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
						// Optionally persist the expanded playlist.
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so receivers get
							// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
							savePlaylist(resultPlaylist, saveAsFileName);
						}
					}
				} else if (!cancelled) {
					// Reached only when there is no result and no cancel flag; a cancel with no
					// result sends nothing more.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (INTENT_ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String fileNameToSave = intent.getStringExtra(EXTRA_FILENAME);
			// With no current playlist, savePlaylist reports ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(), fileNameToSave);
		} else if (INTENT_ACTION_CANCEL.equals(action)) {
		}
	}
}
