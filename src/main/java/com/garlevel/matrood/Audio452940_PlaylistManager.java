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

/**
 * PlaylistManager
 * 
 * An IntentService that manages loading, expanding and saving a playlist. 
 */
public class Audio452940_PlaylistManager extends IntentService {
	/* IntentService actions */
	private static final String ACTION_EXPAND = "action.EXPAND";
	private static final String ACTION_LOAD = "action.LOAD";
	private static final String ACTION_SAVE = "action.SAVE";
	private static final String ACTION_CANCEL = "action.CANCEL";

	/* Results to broadcast to caller */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "broadcast.ERROR";

	/* Preferences keys */
	private static final String PREFS_STATUS = "STATUS";

	/* Parameters to receive from caller */
	private static final String EXTRA_FILENAME = "com.garlevel.matrood.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.garlevel.matrood.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.garlevel.matrood.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garlevel.matrood.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garlevel.matrood.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garlevel.matrood.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.garlevel.matrood.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/* Parameters to return to caller */
	private static final String EXTRA_STATUS = "com.garlevel.matrood.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.garlevel.matrood.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
	 */
	private static final long MILLISECS_TO_DAYS = 24 * 60 * 60 * 1000;
	/**
	 * Default age limit when a LOAD intent carries no max-age extra; one day.
	 */
	private static final long MAX_AGE_MILLISECS = 1 * MILLISECS_TO_DAYS;

	/**
	 * Static so the playlist outlives each service instance; LOAD and EXPAND replace it, SAVE
	 * writes it out.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both read these fields to cancel work.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent; never reset, so every later intent handled by this instance
	 * reports itself cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audio452940_PlaylistManager() {
		super("Audio452940_PlaylistManager");
	}	
	
	/**
	 * Creates an {@link Intent} that loads a playlist.
	 * 
	 * @param context to include in the intent
	 * @param filename name of the playlist
	 * @return {@link Intent}
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(getActionPrefix() + ACTION_LOAD, null, context, Audio452940_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero max age turns the staleness check off, so this intent loads the file however old
		// it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist from a file.
	 * 
	 * @param filename name of the playlist
	 * @param maxAgeMillisecs maximum age of the playlist in milliseconds
	 * @return {@link Playlist}
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistFile();
		
		if (playlistFile != null) {
			try {
		 		final long now = System.currentTimeMillis();
		 		playlistFile.load(this, filename);
		 		
		 		if (!(playlistFile.isCancelled() || playlistFile.hasFailed())) {
		 			// The time is taken before load, so a slow read does not add to the measured
		 			// age.
		 			final long age = now - playlistFile.timestamp;
		 			// If the file is older than the max age, then it is stale
		 			if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
		 				setStatus(PlaylistStatus.STALE);
		 			} else {
		 				playlist = playlistFile.toPlaylist(this);	 				
		 				setStatus(PlaylistStatus.FRESH);
		 				
		 				AudioService.onPlaylistLoaded(playlist);
		 			}
		 		} else if (playlistFile.hasFailed()) {
		 			setStatus(PlaylistStatus.ERROR_LOADING);
		 		}
	 		} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Reads the playlist manager status from the shared preferences file.
	 * 
	 * @param context {@link ContextWrapper}
	 * @return {@link PlaylistStatus}
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(
				"com.garlevel.matrood.Audio452940.PlaylistManager", MODE_PRIVATE);
		if ((preferences != null) && preferences.contains(PREFS_STATUS)) {
			String statusName = preferences.getString(PREFS_STATUS, 
					PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is not a current enum
			// constant.
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	/**
	 * Returns the action prefix for the app.
	 * 
	 * @return {@link String}
	 */
	public static String getActionPrefix() {
		return "com.garlevel.matrood.Audio452940.PlaylistManager.";
	}

	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist {@link Playlist}
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist to a file.
	 * 
	 * @param playlist {@link Playlist}
	 * @param filename name of the playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null)) {
	 		// An empty name is handled like null: status stays SAVING, so the block below reports
	 		// ERROR_SAVING.
	 		if (!"".equals(filename)) {
	 			setStatus(PlaylistStatus.SAVING);
	 			playlistFile = new Playlist.PlaylistFile(playlist);
	 			
	 			if (playlistFile == null) {
	 				return;
	 			}
 				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
    				/* Broadcast the action. */
    				final Intent intent = new Intent();
    				intent.setAction(getActionPrefix() + 
    						BROADCAST_PLAYLIST_SAVED);
    				intent.addCategory(Intent.CATEGORY_DEFAULT);
    				intent.putExtra(EXTRA_FILENAME, filename);
    				localBroadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
	 		}
		}
		
		// Any path that did not reach SAVED, including null input or a failed write, ends here
		// with an error broadcast.
		if (status != PlaylistStatus.SAVED) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	/**
	 * Sets the current status both locally and in shared preferences.
	 * 
	 * @param playlistStatus {@link PlaylistStatus}
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		this.status = playlistStatus;
		final SharedPreferences preferences = getSharedPreferences(
				"com.garlevel.matrood.Audio452940.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, playlistStatus.name());
				// commit writes synchronously so the status is on disk before readStatus calls
				// from other components can see it.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error message.
	 * 
	 * @param filename name of the playlist
	 * @param playlistId playlistId of the playlist
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		localBroadcastManager.sendBroadcast(intent);		
	}

	/**
	 * Returns the current playlist.
	 * 
	 * @return {@link Playlist}
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a flag indicating whether the app is expanding a playlist.
	 * 
	 * @param context {@link ContextWrapper}
	 * @return boolean
	 */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

	/**
	 * Returns a flag indicating whether the app is loading a playlist.
	 * 
	 * @param context {@link ContextWrapper}
	 * @return boolean
	 */
    static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
    	
        // Expanding counts as loading and, below, as saving too, since an expand may be followed
        // by a save.
        return (status == PlaylistStatus.LOADING) || 
        		(status == PlaylistStatus.EXPANDING);
    }

	/**
	 * Returns a flag indicating whether the app is saving a playlist.
	 * 
	 * @param context {@link ContextWrapper}
	 * @return boolean
	 */
    static boolean isSaving(ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);

    	return (status == PlaylistStatus.SAVING) || 
        		(status == PlaylistStatus.EXPANDING);
    }

    /**
     * onCreate callback
     */
	@Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * onDestroy callback
     */
	@Override
	public void onDestroy() {
		// A file that is being saved is not cancelled, so a write in progress is not cut short.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && 
				(playlistFile.isRunning() || playlistFile.isPending())) {
			playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		
		if ((playlistExpander != null) && 
				(playlistExpander.isRunning() || 
						playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}
	
	/**
	 * onHandleIntent callback
	 * 
	 * @param intent {@link Intent}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
				setStatus(PlaylistStatus.LOADING);
		
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
		
				if ((filename != null) && !"".equals(filename)) {
					/* Load the playlist. */
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation is checked before the result, so a cancelled load is reported
					// as an error even when a playlist was built.
					if (cancelled || 
							((playlistFile != null) && playlistFile.isCancelled()) ||
							((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							/* Broadcast the action. */
							final Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on success, so a failed load
							// keeps the previous one.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);					
							localBroadcastManager.sendBroadcast(broadcast);
						}
					} else {
						/* Broadcast the action. */
						final Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status set by loadPlaylist (STALE, NOT_FOUND or
						// ERROR_LOADING) so receivers can tell why.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);					
						localBroadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
	
				final Playlist playlist = currentPlaylist;;
				if (playlist != null) {
					final String playlistId = playlist.id;
					final String title = playlist.title;
					
					/* Get extras. */
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is skipped for an empty filename; a null filename still passes this
					// check and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					/* Expand the playlist. */
					Playlist expandedPlaylist = null;
			
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {					
							playlistExpander = new Playlist.PlaylistExpander(playlistId, title);
							if (playlistExpander != null) {
								/* Expand the playlist resources. */
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
		
								playlistExpander.filesDir = playlist.filesDir;
								playlistExpander.imagesDir = playlist.imagesDir;
								playlistExpander.category = playlist.category;
								playlistExpander.mediaType = playlist.mediaType;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// The expander's cancel flag is checked first, since a cancel from
					// onStartCommand can arrive while expand is running.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							/* Broadcast the action. */
							final Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							
							localBroadcastManager.sendBroadcast(broadcast);
						}
			
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
				setStatus(PlaylistStatus.SAVING);
		
				/* Save the playlist. */
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			} else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
				/* Cancellation is handled in onStartCommand. */
			}
		}
	}

	/**
	 * onStartCommand callback
	 * 
	 * @param intent {@link Intent}
	 * @param flags of type int
	 * @param startId of type int
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && 
				(getActionPrefix() + ACTION_CANCEL).equals(intent.getAction())) {
			// Flags are set before stopSelf so the worker thread sees the cancellation when it
			// next checks.
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		
		// Every intent, CANCEL included, is still passed on so IntentService queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
