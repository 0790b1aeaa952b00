/*
 * Shows one fixed playlist of audio tracks as a scrolling list with play controls. Playback runs
 * through a bound AudioService, and download state comes from a bound AudioCacheService. The
 * playlist is either built straight from resource arrays in onCreate or, when expandable, loaded
 * or expanded by the Audio452923_PlaylistManager service, which reports back through local
 * broadcasts. onStart binds the services and registers the receivers, and onStop saves, cancels,
 * unbinds and unregisters. Buttons, broadcasts and seek changes act on the player only while the
 * service's playlist matches this activity's playlist field.
 */
package com.garlevel.matrood;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport and mode buttons, and as the PlaylistAdapter's
 * listener for row taps and row context menus. So every user action on the list or controls ends
 * up in a method of this class.
 */
public class Audio452923 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean enabled = true;

    // activity state and restored instance variables
    String trackTitle;
    /**
     * The track fields hold the text of the track info dialog. fillTrackInfo writes them,
     * onPrepareDialog copies them into the dialog's rows, and onSaveInstanceState and onCreate
     * carry them across recreation. An empty or null field hides its row.
     */
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * True from the moment showTrackInfo posts the info dialog until its OK button or a cancel
     * clears it. It is saved in the instance state, so a recreated activity treats itself as
     * showing info and reloads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Item whose track info is being fetched. Context menu group 6 sets it before showDialog(3),
     * and onPrepareDialog reads it to start the lookup. It is cleared when the lookup ends or is
     * cancelled, and saved as a parcelable so a restore can resume the lookup.
     */
    AudioItem pendingItem;
    /**
     * -1 means the app label resource has not been looked up yet. onCreate fills it once, and the
     * share paths pass it to AppName.getLabel as the fallback text.
     */
    int appLabelResId = -1;
    /**
     * Holds the sound type 1, 2 or 3 (ringtone, notification, alarm) while a permission flow is
     * under way, and -1 when none is. The same number serves as the runtime permission request
     * code, so onRequestPermissionsResult can tell which sound to set.
     */
    private int pendingPermissionRequest = -1;
    // the track for which we are handling a permission request
    private int pendingTrackIndex = -1;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is read live in
     * onSaveInstanceState and applied by a posted scrollTo in onPrepareDialog. It is reset to 0
     * whenever fresh info is shown.
     */
    int infoScrollY;
    // url of the most recent live stream whose track info could not be read
    volatile String lastBadUrl;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several places
     * compare it with the no_track string to decide whether the service's title should replace it.
     */
    private String currentTitle;
    private int nowPlayingColor;
    /**
     * Set when a refresh animation is requested before the refresh menu item exists.
     * onCreateOptionsMenu starts the animation once it finds the item, and the flag is saved
     * across recreation.
     */
    private boolean refreshSpinning;
    /**
     * True when the playlist comes from Audio452923_PlaylistManager rather than straight from
     * resources. It decides whether onStop saves the list and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as the service connects or the list is
     * refreshed. Every path that honours it clears it afterwards, so it applies at most once.
     */
    private boolean playOnConnect;
    /**
     * Keeps the refresh entry in the options menu. It is true for expandable playlists and saved
     * in the instance state so the entry survives recreation.
     */
    private boolean needsRefresh;
    private MenuItem refreshItem;

    // player type and service
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Null until playerConnection connects and again after onDestroy. Almost every method checks
     * it before touching the player.
     */
    private AudioService playerService;
    /**
     * bindRequested is set when a bind is issued and serviceBound when the connection arrives.
     * onStart binds only when both are false, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver playerReceiver;
    private AudioCacheService cacheService;
    /**
     * Created on each cache service connection and cancelled in onStop. Its onPostExecute checks
     * isCancelled, so a cancelled pass never redraws the list.
     */
    private CacheSyncTask cacheTask;
    private boolean cacheBound;
    private CacheListener pendingCacheTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The player, ringtone and playlist receivers are all registered through this manager in
     * onStart and removed through it in onStop. They only receive broadcasts sent locally within
     * the app.
     */
    private LocalBroadcastManager broadcastManager;

    // options
    private boolean ringtoneEnabled = true;
    /**
     * These flags gate both the context menu entries added in populateTrackMenu and their handling
     * in onContextItemSelected. Clearing one hides the entry and also ignores its group.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionShown = true;

    // UI controls
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up again on each refreshPlayerUi and set to null in onStop. POSITION_CHANGED
     * broadcasts and progressUpdater do nothing while it is null.
     */
    private SeekBar progressBar;
    /**
     * Cached title view. playTrack and onStop set it to null so setTrackTitle looks the view up
     * again, and refreshPlayerUi treats a null view as a reason to reload the title.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // track data handling
    TrackInfoTask metadataTask;
    private View infoView;

    /**
     * Created on the thread that builds the activity, which is the main thread. Runnables posted
     * from lookup callbacks therefore touch dialogs and views on the UI thread.
     */
    private final Handler handler = new Handler();

    // status animator
    private boolean timeVisible = false;
    /**
     * Runs the time view's blink. It starts when playback of this playlist pauses, and stops
     * through stopTimeBlink or onStop.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // Applies the current flag and then flips it, so successive runs alternate visible and
            // invisible. Nothing happens until the time view has been looked up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Builds "audio_event" by lowercasing the fixed prefix.
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Moves the local cursor to listIndex, hands the whole playlist to the service with its error
     * count reset, and sends a play intent carrying the index. The item is fetched through the
     * adapter, so nothing is played when there is no adapter, the index gives no item, or the
     * service is not connected yet.
     */
    private void playTrack(int listIndex) {
        if (playlist != null) {
            playlist.setCurrent(listIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(listIndex) : null;
        if (item != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.errorCount = 0;
            playerService.setPlayOnStart(false);
            Intent intent = new Intent(playerService.playAction(), null, this, playerService.getClass());
            intent.putExtra("com.garlevel.matrood.extra.TRACK_INDEX", listIndex);
            startService(intent);
            // Forces setTrackTitle to find the title view again on its next call.
            titleView = null;

            // The same play intent doubles as the bind intent when no binding is in place; the
            // connection callback then refreshes the controls. When already bound, the refresh
            // happens now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Stores the title before touching the view, so the text survives in currentTitle and the
     * saved state even when the layout has no title view.
     */
    private void setTrackTitle(String newTitle) {
        currentTitle = newTitle;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(newTitle);
        }
    }

    /**
     * Like the total-time setter below, this caches the view on first use and silently skips the
     * text when the layout has no such view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * One shared helper for every instance, used only by isParentReachable.
     */
    private static AndromoActivity.ThemeHelper reachabilityChecker = new AndromoActivity.ThemeHelper();

    @Override
    protected boolean isParentReachable()
    {
        return reachabilityChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio452923_activity_title);
    }

    /**
     * Builds share text for one item. With a title, the present artist, album and year are added
     * in brackets and the URL is appended. Without a title only the URL is used, or empty text
     * when both are missing. For example, title "Song", artist "A", no album, year "1999" and URL
     * "u" give "Song (A, 1999) u".
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String itemText = "";
        if (item != null) {
            itemText = item.title;
            if (itemText == null || itemText.length() <= 0) {
                itemText = item.url;
                if (itemText == null || itemText.length() <= 0) {
                    itemText = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The brackets appear only when at least one of the three parts is non-empty, and
                // a comma goes only between parts that are present.
                if (hasArtist || hasAlbum || hasYear) {
                    itemText += " (";
                    if (hasArtist) {
                        itemText += artist;
                        if (hasAlbum) {
                            itemText += ", " + album;
                        }
                        if (hasYear) {
                            itemText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        itemText += album;
                        if (hasYear) {
                            itemText += ", " + year;
                        }
                    } else if (hasYear) {
                        itemText += year;
                    }
                    itemText += ")";
                }
                // A space separates the URL from the title text; itemText is never empty here,
                // since it holds the title.
                if (item.hasUrl()) {
                    if (itemText.length() > 0) {
                        itemText += " ";
                    }
                    itemText += item.url;
                }
            }
        }
        // Even empty itemText is passed through the listening_to format string as its argument.
        return getString(R.string.listening_to, itemText);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds an unexpanded playlist with the stored play and repeat modes and publishes it through
     * setCurrentPlaylist before sending the EXPAND intent. The extras name the resource arrays and
     * the save file. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast, which stops the
     * refresh animation started here.
     */
    private void expandPlaylist()
    {
        Intent svcIntent = new Intent("com.garlevel.matrood.Audio452923.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio452923_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio452923/playlist_875570_391844_452923";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playMode = loadPlaylistMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Playlist unexpandedPlaylist = expander.build();
        // Published before startService so the manager already holds the list to expand when the
        // intent arrives.
        Audio452923_PlaylistManager.setCurrentPlaylist(unexpandedPlaylist);

        svcIntent.putExtra("com.garlevel.matrood.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio452923_track_files);
        svcIntent.putExtra("com.garlevel.matrood.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio452923_track_titles);
        svcIntent.putExtra("com.garlevel.matrood.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio452923_track_descriptions);
        svcIntent.putExtra("com.garlevel.matrood.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio452923_track_types);
        svcIntent.putExtra("com.garlevel.matrood.PlaylistManager.extra.FILENAME",
                "Audio452923_playlist.json");
        // Asks the manager to write the expanded list to the same JSON file that loadPlaylist and
        // savePlaylist use.
        svcIntent.putExtra("com.garlevel.matrood.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svcIntent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the saved JSON playlist if it is no older than maxAgeMillis. A
     * PLAYLIST_LOADED broadcast installs it, while PLAYLIST_NOT_LOADED falls back to
     * expandPlaylist. A max age of 0 rejects any saved copy.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent svcIntent = new Intent("com.garlevel.matrood.Audio452923.PlaylistManager.action.LOAD", null,
                this, Audio452923_PlaylistManager.class);
        svcIntent.putExtra("com.garlevel.matrood.PlaylistManager.extra.FILENAME",
                "Audio452923_playlist.json");
        svcIntent.putExtra("com.garlevel.matrood.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(svcIntent);
    }

    /**
     * Binds the current playlist to the list and restores the saved scroll position. It then may
     * start playback: an AutoPlayTrack index is tried exactly once, otherwise track 0 only when
     * playOnConnect is set. Without a connected service the start is left to onServiceConnected.
     */
    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio452923);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's private file, which is separate from the getPrefs file
        // that stores the play modes. The listIndex value comes from saveListState.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int topVisiblePosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topVisiblePosition);
            }
        }

        // Both a playlist and a connected service are needed. When the service connects later,
        // onServiceConnected runs the same auto-play choice.
        if (playlist != null && playerService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(playerService.getPlaylist());
                // Playback starts only if the service is stopped, or paused on a different
                // playlist, so a paused session of this same list is never restarted.
                if (playerService.isStopped() || (playerService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // we don't want to try this again
                autoPlayTrack = -1;
            } else {
                if (!playOnConnect) {
                    return;
                }
                boolean samePlaylist = playlist.matches(playerService.getPlaylist());
                if (playerService.isStopped() || (playerService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            playOnConnect = false;
        }
    }

    /**
     * Second step of setting a sound: it needs WRITE_EXTERNAL_STORAGE. The type and index are
     * stored first because the rationale dialog and permission request finish asynchronously. When
     * the permission is already held, the sound is set at once and the pending values are cleared.
     */
    private void checkPermissionAndSet(final int type, final int index)
    {
        // Types 1, 2 and 3 match both the context menu groups and the permission request codes
        // handled in onRequestPermissionsResult.
        pendingPermissionRequest = type;
        pendingTrackIndex = index;
        boolean writeStorageAllowed = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!writeStorageAllowed) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                    // Uses the stored type as the request code, so the result
                                    // handler knows which sound was asked for.
                                    case AlertDialog.BUTTON_POSITIVE:
                                        // Prompt the user once explanation has been shown
                                        ActivityCompat.requestPermissions(Audio452923.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    // Any button other than OK drops the pending request, so a
                                    // later permission result finds nothing to apply.
                                    case AlertDialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
                // The callback method gets the result of the request.
            }
        } else {
            // Types other than 1 to 3 set nothing but still clear the pending values.
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Applies the mode to both the local playlist and the service's playlist, stores it and
     * updates the shuffle indicator. Choosing SHUFFLE reshuffles the list each time, even when
     * shuffle was already on.
     */
    private void setPlaylistMode(Playlist.PlayMode mode, String statusMessage)
    {
        if (playlist != null) {
            playlist.playMode = mode;
            if (mode == Playlist.PlayMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist pl = null;
        if (playerService != null) {
            pl = playerService.getPlaylist();
        }
        // The service's list is shuffled only when it is not the one just shuffled above, as
        // judged by isEqual. It is also shuffled when there is no local playlist.
        if (pl != null) {
            pl.playMode = mode;
            if (mode == Playlist.PlayMode.SHUFFLE) {
                if (playlist == null || !pl.isEqual(playlist)) {
                    pl.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // commit writes synchronously, so a loadPlaylistMode call right after reads the new value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * Same pattern as setPlaylistMode: it updates the service, the local list and the indicator,
     * then persists REPEAT_MODE. Unlike the menu handlers, it does not require a playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage)
    {
        if (playerService != null) {
            playerService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * First step of setting a sound on systems where the app cannot write system settings. After
     * the user agrees, the system write-settings screen opens with request code 50, and
     * onActivityResult continues with checkPermissionAndSet using the stored type and index.
     */
    private void requestWriteSettingsPermission(final int type, final int index)
    {
        pendingPermissionRequest = type;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case AlertDialog.BUTTON_POSITIVE:
                                // Targets this package's own entry in the write-settings screen.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.garlevel.matrood"));
                                startActivityForResult(intent, 50);
                                break;
                            case AlertDialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Only request code 50, from requestWriteSettingsPermission, is handled. If writing is allowed
     * on return, the flow resumes only when both pending values are still set; if not, the request
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        checkPermissionAndSet(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The write-settings grant only exists from API 23 (M); earlier systems always count as
     * allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Request codes 1 to 3 come from checkPermissionAndSet. An empty grantResults array, as for an
     * interrupted request, counts as a denial. The track index is taken from the pending field,
     * not the callback.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including those passed to the superclass.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid and
     * the track is not a live stream. A toast ends the call at the first failure. The work is then
     * handed to SetRingtoneService with the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setAsSound(int listIndex, int soundType)
    {
        String status = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(status)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = playlist.isValidIndex(listIndex) ? playlist.itemAt(listIndex) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.source.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone needs a phone; notification and alarm sounds go ahead without one.
        if (!hasCellularPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // SetRingtoneReceiver, registered in onStart, listens for this service's RINGTONE_SET and
        // ERROR actions.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.garlevel.matrood.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.garlevel.matrood.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.garlevel.matrood.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to display names for the toasts. Any other value throws
     * IllegalArgumentException, but callers pass only those three.
     */
    private String getSoundTypeName(int soundType)
    {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    /**
     * A missing TelephonyManager counts as a phone, so only PHONE_TYPE_NONE hides and refuses the
     * ringtone option.
     */
    private boolean hasCellularPhone()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Both buttons share one listener that tells them apart by the which argument. Back or a tap
     * outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
               .setPositiveButton(android.R.string.ok, listener)
               .setNegativeButton(android.R.string.cancel, listener)
               .setOnCancelListener(cancelListener);
        Dialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Shared preference file holding PLAYLIST_MODE and REPEAT_MODE, read by the load methods and
     * written by the set methods.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.garlevel.matrood.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored name, defaulting to OFF, and converts it with valueOf, which throws
     * IllegalArgumentException if the name is not a constant.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        // valueOf never returns null, so this fallback chain runs only if getPrefs gave null.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (playerService != null) {
                repeatMode = playerService.getDefaultRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Mirrors loadRepeatMode with SEQUENTIAL as the default name. The null fallback is likewise
     * reached only without preferences.
     */
    private Playlist.PlayMode loadPlaylistMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.PlayMode playlistMode = null;
        if (prefs != null) {
            String playlistModeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.PlayMode.SEQUENTIAL.name());
            playlistMode = Playlist.PlayMode.valueOf(playlistModeName);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playMode;
            } else if (playerService != null) {
                playlistMode = playerService.getDefaultPlaylistMode();
            } else {
                playlistMode = Playlist.PlayMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(loadPlaylistMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Sets up the controls and list, restores saved state, reads the AutoPlayTrack extra, then
     * picks where the playlist comes from. It is loaded through the manager when expandable, built
     * in place from resources otherwise, or left to a load already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio452923_activity_title);
        // With NO_ID the inflated controls keep the id from their own layout instead of taking one
        // from the stub.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list is used unchecked from here on, so the layout must contain R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Make LinearLayoutManager instance which is responsible for placing recyclerView items.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelResId == -1) {
            appLabelResId = AppName.getLabelResId(this);
        }

        // if we got saved instance state
        boolean autoRefresh = false;
        // autoRefresh becomes true when the info dialog was showing or a lookup was pending, which
        // later forces a fresh playlist load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            autoRefresh = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                autoRefresh = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            currentTitle = savedInstanceState.getString("StatusText");
            if (currentTitle != null) {
                setTrackTitle(currentTitle);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // autoPlayTrack is -1 when the extra is absent. refreshList or onServiceConnected plays
        // that index once and then resets it.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        playOnConnect = false;

        // A load or expansion already running in the manager is not started twice; its broadcast
        // will deliver the list.
        if (!Audio452923_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio452923_track_types,
                    R.array.Audio452923_track_files);
            if (playlistExpandable) {
                // set this so we'll autoRefresh the list on restart
                needsRefresh = true;

                // When the activity is being restored to show track info or finish a pending
                // lookup, a max age of 0 forces a fresh load; otherwise a saved playlist up to one
                // day old is reused.
                long maxAge = !showingTrackInfo && !autoRefresh ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);
            } else {
                // not expandable
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio452923/playlist_875570_391844_452923";
                expander = expander.fromResources(this,
                        R.array.Audio452923_track_files,
                        R.array.Audio452923_track_titles,
                        R.array.Audio452923_track_descriptions,
                        R.array.Audio452923_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playMode = loadPlaylistMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = getClass().getName();
                // This branch shows the list immediately, since no service round trip is needed.
                playlist = expander.build();

                refreshList();
            }
        } else {
            // Only a fresh start recomputes expandability here. A restored activity keeps the
            // flags read from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio452923_track_types,
                        R.array.Audio452923_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Audio452923_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bannerAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, bannerAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 means no toolbar title colour is known yet, so the colours are derived from the
        // toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * An actionBarColor of -1 means the swatch had no colour, so the control bar keeps its
     * background. The title colour is still applied.
     */
    @Override
    protected void onToolbarSwatchReady( int actionBarColor, int titleTextColor )
    {
        if (actionBarColor != -1) {
            nowPlayingColor = actionBarColor;
            LinearLayout controlLayout = findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(nowPlayingColor);
            }
        }
        applyThemeColor( titleTextColor);
    }

    /**
     * Defaults used until applyThemeColor runs. themeColor tints active controls and
     * secondaryColor the inactive mode indicators.
     */
    private int themeColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * Chooses themeColor as either the given title colour or, for -1, a contrast colour to the
     * toolbar background. secondaryColor is that colour blended with the toolbar background. It
     * then tints the transport buttons and texts with themeColor and both mode indicators with
     * secondaryColor.
     */
    private void applyThemeColor( int titleTextColor)
    {
        if (titleTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr( this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int toolbarBackground = ThemeUtils.resolveStyle( this, toolbarTheme);
                themeColor = ThemeUtils.contrastColor( toolbarBackground);
            }
        } else {
            themeColor = titleTextColor;
        }
        // Without a resolvable toolbar theme, secondaryColor stays equal to themeColor.
        secondaryColor = themeColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr( this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int toolbarBackground = ThemeUtils.resolveStyle( this, toolbarTheme);
            secondaryColor = ThemeUtils.blendColor( toolbarBackground, themeColor);
        }
        ImageView playImage = findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById( R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor( themeColor);
        }
        TextView currentTime = findViewById( R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor( themeColor);
        }
        ImageView prevImage = findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = findViewById( R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById( R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById( R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor( themeColor);
        }
    }

    /**
     * On connect it records the service and refreshes the controls. It restarts the blink if this
     * playlist is paused in the service, then reconciles playlists and runs any pending auto-play.
     * Finally it redraws the mode indicators from the stored preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder boundService) {
            playerService = (AudioService) ((ServiceBinder) boundService).service.get();
            serviceBound = true;

            // now that the service is bound, refresh the player controls
            refreshPlayerUi();

            // The blink timer was stopped in onStop, so a paused track must restart it here.
            if (playerService != null && isCurrentPlaylistPlaying()) {
                if (playerService.getState() == AudioService.PlayerState.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }
            // An empty service receives this playlist. If the service holds a matching list, the
            // activity adopts the service's object so the current index and state carry over. A
            // different list is left playing untouched.
            if (playlist != null && playerService != null) {
                Playlist prevPlaylist = playerService.getPlaylist();
                if (prevPlaylist == null || prevPlaylist.size() == 0) {
                    // player service doesn't have a playlist set
                    playerService.setPlaylist(playlist);
                    playerService.errorCount = 0;
                    playerService.setPlayOnStart(false);
                } else {
                    // The adapter is switched to the adopted list so rows reflect the service's
                    // current track.
                    if (playlist.matches(prevPlaylist)) {
                        // we have an equivalent playlist; use the one the player service has
                        playlist = prevPlaylist;
                        playerService.errorCount = 0;
                        playerService.setPlayOnStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(prevPlaylist);
                        }
                    }
                }
                // The auto-play index takes priority over playOnConnect, and both are consumed.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnConnect = false;
                } else if (playOnConnect) {
                    playTrack( 0 );
                    playOnConnect = false;
                }
            }
            updateModeIndicators();
        }

        // Only serviceBound is cleared. bindRequested stays set, so onStart does not bind again
        // until onStop has unbound.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            serviceBound = false;
        }
    };

    /**
     * Each connection selects the cache file, merges this playlist's cache file into it, and
     * starts a CacheSyncTask pass. Losing the connection clears cacheBound so the next onStart
     * binds again.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder boundService) {
            cacheService = (AudioCacheService) ((ServiceBinder) boundService).service.get();
            cacheBound = true;
            // These calls must precede the sync task, since the task reads entries from the
            // selected file.
            cacheService.selectFile( "audio_cache.dat");
            cacheService.loadForMerge( "Audio452923_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio452923.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * Exactly one of the two buttons is visible. Pause shows only when playback is running and the
     * service's playlist matches this one, so another playlist's playback shows Play here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = findViewById( R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility( View.GONE);
            } else {
                playButton.setVisibility( View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById( R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility( View.VISIBLE);
            } else {
                pauseButton.setVisibility( View.GONE);
            }
        }
    }

    /**
     * Binds the player with the START action and player type 0, starts and binds the cache
     * service, and registers the three local receivers. It then redraws the controls, which show
     * the idle state until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            // Establish a connection with the service.
            bindRequested = true;
            Intent i = new Intent("com.garlevel.matrood.audio.action.START", null, this,
                    AudioService.class);
            i.putExtra("com.garlevel.matrood.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound doubles as the "bind issued" mark, so a second onStart before the connection
        // does not bind twice.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.garlevel.matrood.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            // Starting the service as well as binding it keeps the cache service running after
            // onStop unbinds.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
            // Set here too, so onStop lets a binding go that has not connected yet.
            cacheBound = true;
        }
        // The receivers are set to null in onStop, so each start registers exactly one of each.
        if (playerReceiver == null) {
            IntentFilter playerFilter = new IntentFilter("com.garlevel.matrood.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.garlevel.matrood.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.garlevel.matrood.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.garlevel.matrood.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.garlevel.matrood.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playerReceiver = new AudioServiceReceiver();
            if (playerReceiver != null) {
                broadcastManager.registerReceiver(playerReceiver, playerFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.garlevel.matrood.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.garlevel.matrood.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.garlevel.matrood.Audio452923.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.garlevel.matrood.Audio452923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.garlevel.matrood.Audio452923.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.garlevel.matrood.Audio452923.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.garlevel.matrood.Audio452923.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Before the player connects this shows stopped controls with the no_track title.
        refreshPlayerUi();
    }

    /**
     * True whenever the connected service holds a playlist matching this one, whether it is
     * playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        if (playerService != null && playlist != null) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (playlist.matches(servicePlaylist)) {
                return true;
            }
        }
        return false;
    }

    /**
     * False for a null URL. Otherwise true unless it equals the last failed URL; with no failure
     * recorded, any URL counts as different.
     */
    private boolean differsFromLastBad( String url)
    {
        return url != null && (lastBadUrl == null || !url.equals( lastBadUrl));
    }

    /**
     * True only with a bound cache service, a non-empty path, and an existing file at the path the
     * cache service resolves.
     */
    private boolean isFileDelivered(String filePath)
    {
        return cacheService != null && filePath != null && filePath.length() > 0
                && new File(cacheService.getFilePath(filePath)).exists();
    }

    /**
     * SHUFFLE tints the icon with the active themeColor. Every other mode restores the plain
     * shuffle icon in the dimmer secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.PlayMode playMode)
    {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (playMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon, and both repeat modes tint it with themeColor. OFF
     * and unknown modes restore the plain icon in secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = findViewById( R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Fills the dialog fields from the item and, when present, the fetched data. Artist, album and
     * year are always emptied, so their rows stay hidden, and the description always comes from
     * the item.
     */
    private void fillTrackInfo(AudioItem item, TrackData data)
    {
        String shoutcastInfo;
        // The comparison is by reference, so only the very object returned by TrackData.empty()
        // counts as having no details.
        if (data != null && data != TrackData.empty()) {
            String endl = System.getProperty("line.separator");
            String name = data.getName();
            if (name.length() > 0) {
                trackTitle = item.title + endl + endl + name;
            } else {
                trackTitle = item.title;
            }
            // Example: a non-zero status, 3 current and 2 unique listeners give the online line,
            // then a listener line formatted with 3 and 2, then the peak, max and bitrate lines,
            // each separated by the platform line separator.
            shoutcastInfo = getString(data.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline)
                    + endl + getString(R.string.metadata_current_listeners, data.currentListeners,
                    data.uniqueListeners) + endl + getString(R.string.metadata_peak_listeners,
                    data.peakListeners) + endl + getString(R.string.metadata_max_listeners,
                    data.maxListeners) + endl + getString(R.string.metadata_bitrate, data.bitrate);
        } else {
            // have no details; just show the track title and description
            trackTitle = item.title;
            shoutcastInfo = "";
        }
        trackShoutcast = shoutcastInfo;
        // The empty strings, not null, make onPrepareDialog hide these rows.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Called from the lookup listeners. The task and pending item are dropped at once, and the
     * dialog swap is posted to the UI thread: the progress dialog goes, the fields are filled, the
     * scroll resets and the info dialog shows.
     */
    void showTrackInfo( final AudioItem item, final TrackData data)
    {
        metadataTask = null;
        pendingItem = null;
        // uithread handler
        if (handler != null) {
            // Posting keeps the dialog calls on the main thread whatever thread the listener runs
            // on.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, data);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad( item.url);
                }
            });
        }
    }

    /**
     * Drops the finished lookup: its task and the item it was for.
     */
    void clearTrackInfo()
    {
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * Opens the info dialog scrolled to the top.
     */
    void prepareTrackInfoDialog()
    {
        infoScrollY = 0;
    }

    /**
     * Removes the progress dialog of the lookup.
     */
    void hideTrackInfoProgress()
    {
        removeDialog(3);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service. It keeps the service's current
     * track selected and copies the player state into the new list. A service list that does not
     * match the new one is left in place, and the new list is not handed over.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (playerService != null && newPlaylist != null) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null) {
                // This comparison uses the playlist field, which the callers have already set to
                // newPlaylist.
                Playlist.reset();
                if (!servicePlaylist.isEqual(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        // Returning here keeps the service's unrelated playlist in place.
                        return;
                    }
                    // Example: the service's list points at index 4, but its current item is a
                    // different track. The track is then searched in the new list, first as an
                    // object and then by URL. With no match the index is -1 and the current track
                    // is left unchanged.
                    int lastListIndex = servicePlaylist.currentIndex();
                    if (lastListIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.itemAt(lastListIndex),
                            playerService.getCurrentItem())) {
                        // look for the service's current track in the new playlist
                        AudioItem item = playerService.getCurrentItem();
                        if (item != null) {
                            lastListIndex = newPlaylist.indexOf(item);
                            if (lastListIndex == -1) {
                                lastListIndex = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            lastListIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(lastListIndex)) {
                        newPlaylist.setCurrent(lastListIndex);
                    }
                }
                // Copied even when the lists were equal, so saveListState stores the real player
                // state.
                newPlaylist.playerState = playerService.getState();
            }
            // Reached also when the service had no playlist; the new list then becomes the
            // service's list.
            playerService.setPlaylist(newPlaylist);
            playerService.errorCount = 0;
        }
    }

    /**
     * Reuses one Toast, so each message replaces the text of the previous one. Empty or null
     * messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText( message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Background pass that brings the cache service's entries in line with the files on disk and
     * with the player's current state. It returns whether anything changed so the list can be
     * redrawn.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio452923 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            // With no playlist or no cache service, nothing is checked and false is returned.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingAllowed = NetworkUtils.isCachingAllowed();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.playerService != null) {
                    boolean currentPlaylistPlaying = activity.playlist.matches(activity.playerService.getPlaylist());
                    // When another playlist owns the player, an empty item is used, so no row
                    // counts as the current track.
                    AudioItem currentItem = currentPlaylistPlaying ? activity.playerService.getCurrentItem() :
                            AudioItem.createEmpty();
                    int listSize = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < listSize && !isCancelled(); itemIndex++)
                    {
                        AudioItem item = activity.playlist.itemAt(itemIndex);
                        if (item != null) {
                            String itemUrl = item.url;
                            boolean currentTrack = item.matchesTrack(currentItem);
                            // first make sure our caching status is accurate
                            if (activity.cacheService.isTracked(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                                if (cacheItem.pinned) {
                                    // A pinned entry stays marked downloaded only when caching is
                                    // allowed and its file exists.
                                    boolean isDelivered = cachingAllowed && activity.isFileDelivered(cacheItem.filePath);
                                    if (!isDelivered) {
                                        activity.cacheService.setDownloaded( itemUrl, false);
                                        changed = true;
                                    }
                                } else {
                                    // An unpinned entry marked downloaded is confirmed when its
                                    // file exists and caching is allowed, and reset to NONE
                                    // otherwise. Either way it counts as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isDelivered = cachingAllowed && activity.isFileDelivered(cacheItem.filePath);
                                        if (isDelivered) {
                                            activity.cacheService.setDownloaded( itemUrl, true);
                                        } else {
                                            activity.cacheService.setItemState( itemUrl, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }
                                // QUEUED entries start downloading only when downloads are allowed
                                // and the item is downloadable and not a live stream.
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.downloadFile(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!currentPlaylistPlaying || !currentTrack))
                                {
                                    // we are not playing this item but it is marked as playing
                                    activity.cacheService.setItemState( itemUrl, CacheItem.CacheState.STOPPED);
                                    // Also flagged when the player serves another playlist, since
                                    // then no row here is playing.
                                    changed = true;
                                }
                            }
                            // now ensure that this item reflects our player state
                            if (currentPlaylistPlaying && currentTrack) {
                                // The current track mirrors the player: STREAMING or PLAYING while
                                // playing, PAUSED while paused. A stopped player leaves the entry
                                // as it was.
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        activity.cacheService.setItemState( itemUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState( itemUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.playerService.isPaused()) {
                                    activity.cacheService.setItemState( itemUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the file checks run; no play states are
                    // changed.
                    int listSize = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < listSize && !isCancelled(); itemIndex++)
                    {
                        AudioItem item = activity.playlist.itemAt(itemIndex);
                        if (item != null) {
                            String itemUrl = item.url;
                            if (activity.cacheService.isTracked( itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem( itemUrl);
                                if (cacheItem.pinned) {
                                    boolean isDelivered = cachingAllowed && activity.isFileDelivered(cacheItem.filePath);
                                    if (!isDelivered) {
                                        activity.cacheService.setDownloaded( itemUrl, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isDelivered = cachingAllowed && activity.isFileDelivered(cacheItem.filePath);
                                        if (isDelivered) {
                                            activity.cacheService.setDownloaded( itemUrl, true);
                                        } else {
                                            activity.cacheService.setItemState( itemUrl, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean( changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread and redraws only when the pass was not cancelled and changed
         * something.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private int displayRotation = -1;
    /**
     * -1 means no auto-play request. The field is set from the launching intent in onCreate.
     */
    private int autoPlayTrack = -1;

    /**
     * Only expandable playlists are refreshed on return. An EXPANDED status re-expands, and a
     * SAVED status reloads a copy up to one day old. Other statuses trigger nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio452923_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The running lookup is cancelled so its listener cannot post dialogs afterwards. The service
     * reference is dropped, since onStop already unbound it.
     */
    @Override
    protected void onDestroy()
    {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        playerService = null;

        super.onDestroy();
    }

    /**
     * The share item is pinned to the toolbar, or removed when sharing is not shown. The refresh
     * item is captured only when needsRefresh is set, so startRefreshAnimation can use it, and any
     * animation requested earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate( R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;
        if (shareOptionShown) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem stays null when the entry is removed, which makes the animation methods only
        // record the flag.
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes. Any play mode other than SEQUENTIAL
     * checks "shuffle on", and unknown repeat modes check "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.PlayMode playlistMode = loadPlaylistMode();
                // Example: a stored SHUFFLE name gives the shuffle_mode_on entry.
                int id = playlistMode == Playlist.PlayMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem( id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = subMenu.findItem( id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share builds text from the service's current title and URL, falls back to the local current
     * item, and finally to the app label. Refresh saves the scroll position and re-expands the
     * list. Stop sends the stop action. Repeat entries apply only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String nowPlayingText = "";
                // A title equal to the no_track string counts as no title, though the current URL
                // is still appended.
                if (playerService != null && playerService.hasTrack()) {
                    nowPlayingText = playerService.getTitle();
                    if (nowPlayingText == null ||
                            nowPlayingText.length() <= 0 ||
                            nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    } else {
                        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = playerService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.url;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    // currentIndex() of -1 means no track is selected, which leads to the app
                    // label fallback below.
                    nowPlayingText = buildNowPlayingText(playlist.currentItem());
                }
                // Reached when neither the service nor the playlist gave any text.
                if (nowPlayingText.length() == 0) {
                    String label = AppName.getLabel(this, appLabelResId);
                    nowPlayingText = getString(R.string.listening_to, label);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            // The scroll position is saved first so refreshList can restore it once the expanded
            // list arrives.
            case R.id.refresh:
                saveListState();

                expandPlaylist();

                String event = getEventAction();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (playerService != null) {
                    Intent stopIntent = new Intent(playerService.stopAction(), null, this, playerService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Repeat changes need a playlist; without one the item goes to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlayMode.SHUFFLE, null);
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The menu item id carries the row position and the group id picks the action, as set up by
     * populateTrackMenu. An id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int position = menuItem.getItemId();
        if (position != -1) {
            // Groups 1 to 3 check the write-settings grant before the storage permission. Both
            // checks must pass before setAsSound runs.
            switch (menuItem.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(1, position);
                        } else {
                            requestWriteSettingsPermission( 1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(2, position);
                        } else {
                            requestWriteSettingsPermission( 2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(3, position);
                        } else {
                            requestWriteSettingsPermission( 3, position);
                        }
                    }
                    break;
                case 4:
                    // Shares the text of the chosen row rather than the playing track.
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.itemAt( position);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                String playText = nowPlayingText;
                                if (nowPlayingText.length() == 0) {
                                    String label = AppName.getLabel(this, appLabelResId);
                                    playText = getString( R.string.listening_to, label);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, playText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity( intent);
                        }
                    }
                    break;
                // showDialog(3) opens the progress dialog. onPrepareDialog then starts the lookup
                // for pendingItem.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            // start showing progress
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Queues a download that starts playback when done. Only downloadable, non-live
                // items qualify.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            // A fresh request code per PendingIntent keeps this download's play
                            // intent distinct from earlier ones that carry the same action.
                            int requestCode = IdGenerator.next();
                            String title = audioItem.title;
                            Intent streamIntent = new Intent("com.garlevel.matrood.audio.action.PLAY", null, this, AudioService.class);
                            streamIntent.putExtra("com.garlevel.matrood.extra.TRACK_INDEX", position);
                            streamIntent.putExtra("com.garlevel.matrood.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                streamIntent.putExtra("com.garlevel.matrood.extra.PLAYLIST_ID", playlist.id);
                            }
                            streamIntent.putExtra( "com.garlevel.matrood.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio452923_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                streamIntent.putExtra( "com.garlevel.matrood.extra.TITLE", title);
                            }
                            // Lets the play side reload this playlist from its JSON file, since
                            // the activity may be gone when the download finishes.
                            Intent playlistIntent = Audio452923_PlaylistManager.createLoadIntent(this, "Audio452923_playlist.json");
                            PendingIntent playlistLoadIntent = PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0);
                            streamIntent.putExtra( "com.garlevel.matrood.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode,
                                    streamIntent, 0);
                            // With the cache service bound, the download is queued directly;
                            // otherwise a DOWNLOAD intent carries the URL and the autoplay pending
                            // intent.
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.url, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.garlevel.matrood.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.garlevel.matrood.extra.FROM_URI", audioItem.url);
                                    cacheIntent.putExtra("com.garlevel.matrood.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.garlevel.matrood.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            String event = getEventAction();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt( position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.garlevel.matrood.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garlevel.matrood.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.garlevel.matrood.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload( audioItem.url);
                        }
                    }
                    break;
                case 14:
                case 15: {
                    playTrack(position);

                    String event = getEventAction();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause (16) and stop (17) act only when this playlist is the service's and the
                // row is its current track.
                case 16:
                    if (playerService != null && playlist != null) {
                        if (playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            playerService.errorCount = 0;
                            playerService.setPlayOnStart(false);
                            startService(new Intent(playerService.pauseAction(), null, this, playerService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (playerService != null && playlist != null) {
                        if (playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            playerService.errorCount = 0;
                            playerService.setPlayOnStart(false);
                            startService(new Intent(playerService.stopAction(), null, this, playerService.getClass()));
                        }
                    }
                    break;
                // For the current track of this playlist it seeks to 0 and clears the stored
                // progress. For any other row only the stored progress is cleared. The list is
                // redrawn after either change.
                case 18:
                    if (playerService != null && playlist != null) {
                        boolean dirty = false;
                        if (playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            playerService.errorCount = 0;
                            playerService.setPlayOnStart(false);
                            playerService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.urlAt(position),
                                        0);
                            }
                            dirty = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.urlAt(position),
                                    0);
                            dirty = true;
                        }
                        if (dirty) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes through the bound cache service, or through a DELETE intent when it is
                // not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteDownload(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.garlevel.matrood.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garlevel.matrood.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Dialog 2 is filled from the track fields, with each row shown only when its text is
     * non-empty. Dialog 3 starts a lookup for pendingItem each time it is prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && infoView != null) {
                TextView titleTextView = infoView.findViewById(R.id.title_text);
                // A missing title shows the track_has_no_title text instead of an empty line.
                if (titleTextView != null) {
                    String contents = trackTitle != null && trackTitle.length() > 0 ?
                            trackTitle : getString(R.string.track_has_no_title);
                    titleTextView.setText(contents);
                }

                // Each row is a heading, a divider line and a text cell that are shown or hidden
                // together.
                View heading = infoView.findViewById( R.id.artist_heading);
                View line = infoView.findViewById( R.id.artist_line);
                TextView tableCell = infoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility( View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility( View.VISIBLE);
                    }
                    if (tableCell != null) {
                        tableCell.setText(trackArtist);
                        tableCell.setVisibility( View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility( View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility( View.GONE);
                    }
                    if (tableCell != null) {
                        tableCell.setVisibility( View.GONE);
                    }
                }

                heading = infoView.findViewById( R.id.album_heading);
                line = infoView.findViewById( R.id.album_line);
                tableCell = infoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility( View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility( View.VISIBLE);
                    }
                    if (tableCell != null) {
                        tableCell.setText(trackAlbum);
                        tableCell.setVisibility( View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility( View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility( View.GONE);
                    }
                    if (tableCell != null) {
                        tableCell.setVisibility( View.GONE);
                    }
                }

                heading = infoView.findViewById( R.id.year_heading);
                line = infoView.findViewById( R.id.year_line);
                tableCell = infoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility( View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility( View.VISIBLE);
                    }
                    if (tableCell != null) {
                        tableCell.setText(trackYear);
                        tableCell.setVisibility( View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility( View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility( View.GONE);
                    }
                    if (tableCell != null) {
                        tableCell.setVisibility( View.GONE);
                    }
                }

                heading = infoView.findViewById( R.id.shoutcast_heading);
                line = infoView.findViewById( R.id.shoutcast_line);
                tableCell = infoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility( View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility( View.VISIBLE);
                    }
                    if (tableCell != null) {
                        tableCell.setText(trackShoutcast);
                        tableCell.setVisibility( View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility( View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility( View.GONE);
                    }
                    if (tableCell != null) {
                        tableCell.setVisibility( View.GONE);
                    }
                }

                heading = infoView.findViewById( R.id.description_heading);
                line = infoView.findViewById( R.id.description_line);
                tableCell = infoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility( View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility( View.VISIBLE);
                    }
                    if (tableCell != null) {
                        tableCell.setText(trackDescription);
                        tableCell.setVisibility( View.VISIBLE);
                        // Posted so the saved offset applies after the new text is laid out.
                        final ScrollView scrollView = infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility( View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility( View.GONE);
                    }
                    if (tableCell != null) {
                        tableCell.setVisibility( View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams use MetadataTask unless their last lookup failed. Asset tracks read an
            // asset file descriptor, and other tracks use RemoteInfoTask. Each task is stored in
            // metadataTask so cancelling the progress dialog can stop it.
            final AudioItem item = pendingItem;
            if (item != null) {
                // A failure records the URL in lastBadUrl, and both outcomes end in showTrackInfo.
                if (item.source.isLive()) {
                    // skip streams whose track info failed last time
                    if (differsFromLastBad( item.url)) {
                        pendingItem = item;
                        final MetadataTask.MetadataListener listener = new MetadataTask.MetadataListener()
                        {
                            public void onComplete(TrackData data)
                            {
                                showTrackInfo(item, data != null ? data : TrackData.empty());
                            }

                            public void onFailure(String summary, String details)
                            {
                                lastBadUrl = item.url;
                                showTrackInfo(item, TrackData.empty());
                            }
                        };
                        MetadataTask liveTask = new MetadataTask(listener);
                        metadataTask = liveTask;
                        liveTask.execute(item.url);
                    } else {
                        showTrackInfo(item, TrackData.empty());
                    }
                } else {
                    // start showing progress
                    pendingItem = item;
                    // One callback object serves both the asset and remote tasks.
                    final TrackInfoCallback listener = new Audio452923_TrackInfoLoadedCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        metadataTask = assetTask;
                        try {
                            String url = item.url;
                            String folder = playlist.folder;
                            // Example: folder "audio" and url "a.mp3" open "audio/a.mp3"; a null
                            // or empty folder opens the url alone.
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            assetTask.execute(getAssets().openFd(url));
                        } catch (IOException e) {
                            // When the asset cannot be opened, the info dialog still shows the
                            // item's own title and description.
                            e.printStackTrace();
                            // can't open the asset to read track info
                            metadataTask = null;
                            pendingItem = null;
                            // show track info without going through the asset info task
                            if (handler != null) {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        fillTrackInfo(item, TrackData.empty());
                                        infoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // The item's URL is passed as the task argument.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        metadataTask = remoteTask;
                        remoteTask.execute(item.url);
                    }
                }
            } else {
                // item no longer exists
                if (handler != null) {
                    // With no pending item, only the progress dialog is dismissed.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Negative indices are ignored. Any other tap plays that track.
     */
    @Override
    public final void onTrackSelected(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);

        String event = getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry gets the row index as its item id and the action as its group id, which
     * onContextItemSelected decodes. An invalid index adds nothing, and the info entry needs an
     * item at that index.
     */
    @Override
    public final void populateTrackMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex( index)) {
            AudioItem info = playlist.itemAt( index);
            if (info != null) {
                menu.setHeaderTitle( info.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle( R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // Saving on every pause keeps the scroll position for the next refreshList even if the
        // activity is killed.
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Publishes the current list to the manager before sending SAVE, so the manager writes this
     * list to the shared JSON file.
     */
    private void savePlaylist()
    {
        Intent svcIntent = new Intent("com.garlevel.matrood.Audio452923.PlaylistManager.action.SAVE", null,
                this, Audio452923_PlaylistManager.class);
        svcIntent.putExtra("com.garlevel.matrood.PlaylistManager.extra.FILENAME", "Audio452923_playlist.json");
        Audio452923_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svcIntent);
    }

    /**
     * Stores the first fully visible row along with the playlist's player state and current track
     * in this activity's private preferences.
     */
    private void saveListState()
    {
        if (layoutManager != null) {
            int topVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list, so the top is stored.
            if (topVisiblePosition == -1) {
                topVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The pending item is written only when a lookup is
     * running. The dialog's scroll offset is taken live while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", currentTitle);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Skips saving while the manager is already saving, so two writes to the file do not
        // overlap.
        if (playlistExpandable && !Audio452923_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Cancelling stops the loop at its next isCancelled check and suppresses the redraw.
        if (cacheTask != null) {
            cacheTask.cancel( true);
            cacheTask = null;
        }
        // The unbind clears both flags so the next onStart binds again, also when the connection
        // has not arrived or was lost.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (playerReceiver != null) {
            broadcastManager.unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }
        // Started again by the player connection of the next onStart if the track is paused.
        if (timeBlinker != null) {
            timeBlinker.stop();
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // force the views to be looked up again
        titleView = null;
        // onStart's refreshPlayerUi looks the seek bar up again.
        progressBar = null;
        stopRefreshAnimation();
    }

    /**
     * Clearing the flag stops onCreateOptionsMenu from restarting the animation later.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Without the menu item, only the request is recorded; onCreateOptionsMenu starts the
     * animation when the item appears.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows progress during a lookup. Both are prepared in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case 2:
                // The view is kept in infoView for onPrepareDialog and onSaveInstanceState.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder( this)
                    .setTitle( R.string.track_info_dialog_title)
                    .setView( infoView)
                    .setPositiveButton( android.R.string.ok,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                    .setOnCancelListener( new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                    .create();
            case 3:
                final ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling does something only while a lookup task exists; it stops the
                        // task, drops the item and removes the dialog.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDlg;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (playerService != null) {
                    // Play always hands this playlist to the service and starts from its current
                    // index, taking over from any other playlist the service held.
                    playerService.setPlaylist(playlist);
                    playerService.errorCount = 0;
                    Intent intent = new Intent(playerService.playAction(), null, this, playerService.getClass());
                    int trackIndex = playlist != null ? playlist.currentIndex() : 0;
                    intent.putExtra("com.garlevel.matrood.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.garlevel.matrood.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String event = getEventAction();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (playerService != null) {
                    Intent intent = new Intent(playerService.pauseAction(), null, this, playerService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {

                if (playerService != null) {
                    Intent stopIntent = new Intent(playerService.stopAction(), null, this, playerService.getClass());
                    startService(stopIntent);
                }

            } else if (viewId == R.id.prev) {

                // When the service holds this playlist, prev and next go through the service.
                // Otherwise only the local cursor moves and the list redraws, without starting
                // playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent prevIntent = new Intent(playerService.prevAction(), null,
                            this, playerService.getClass());
                    startService(prevIntent);

                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.next) {

                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(playerService.nextAction(), null,
                            this, playerService.getClass());
                    startService(nextIntent);

                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE from the stored mode and confirms with a
                // toast.
                Playlist.PlayMode shuffleMode = loadPlaylistMode();
                if (shuffleMode == Playlist.PlayMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        // transition 3: replace ALL with OFF
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        // transition 1: replace OFF with ONE
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // transition 2: replace ONE with ALL
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /**
     * Ignores every broadcast while the service's playlist does not match this one, so another
     * playlist's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.garlevel.matrood.broadcast.STATE_CHANGED".equals(action)) {
                String strState = intent.getStringExtra("com.garlevel.matrood.extra.STATE");
                intent.getIntExtra("com.garlevel.matrood.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(strState);
                switch (state) {
                    // Stopped resets the seek bar and time, shows Play and ends the blink. The
                    // title is cleared unless it already shows no_track.
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing already shows Pause and the service's title while the seek bar
                    // rests at 0.
                    case Preparing:
                        if (playerService != null) {
                            setTrackTitle(playerService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;
                    case Playing:
                        refreshPlayerUi();

                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused shows Play and blinks the time until playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                }
                // Rows are redrawn after every state change so the playing row's look follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garlevel.matrood.broadcast.POSITION_CHANGED".equals(action)) {
                // Skipped while the seek bar has not been looked up. The position is both the seek
                // bar value and the formatted time.
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.garlevel.matrood.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    String currentTimeStr = TimeFormatter.format(position);
                    setCurrentTime(currentTimeStr);
                }
            } else if ("com.garlevel.matrood.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While the player is stopped, new text is replaced
                // by an empty title unless no_track is currently shown.
                String title = intent.getStringExtra("com.garlevel.matrood.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (playerService != null && playerService.getState() == AudioService.PlayerState.Stopped) {
                        if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.garlevel.matrood.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.garlevel.matrood.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line; a missing message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.garlevel.matrood.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.garlevel.matrood.SetRingtoneService.RINGTONE_SET".equals(action)) {} else {
                if ("com.garlevel.matrood.SetRingtoneService.ERROR".equals(action)) {}
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * LOADED and EXPANDED install the manager's playlist with the stored modes, sync it to the
     * service and redraw. NOT_LOADED falls back to expanding. Only expansion errors stop the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.garlevel.matrood.Audio452923.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service with the
                // previous list; a service without a list also counts.
                boolean alreadyPlaying = playerService != null &&
                        (playerService.getPlaylist() == null ||
                                playerService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.PlayMode playMode = loadPlaylistMode();

                Playlist loadedPlaylist = Audio452923_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The loaded list is written back at once with the current modes.
                    savePlaylist();
                    if (alreadyPlaying) {
                        playerService.setPlaylist(playlist);
                        playerService.errorCount = 0;
                    }
                    refreshPlayerUi();
                    // Restarts the blink for a paused track, as onServiceConnected does.
                    if (playerService != null && isCurrentPlaylistPlaying()) {
                        if (playerService.getState() == AudioService.PlayerState.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.garlevel.matrood.Audio452923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy was found, so the list is rebuilt by expansion, which also
                // saves it.
                expandPlaylist();
            } else if ("com.garlevel.matrood.Audio452923.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED without the save, since the expansion request already asked
                // for one.
                boolean alreadyPlaying = playerService != null &&
                        (playerService.getPlaylist() == null ||
                                playerService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.PlayMode playMode = loadPlaylistMode();

                Playlist expandedPlaylist = Audio452923_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (alreadyPlaying) {
                        playerService.setPlaylist(playlist);
                        playerService.errorCount = 0;
                    }
                }
                // Stops even when no list came back.
                stopRefreshAnimation();
            } else if ("com.garlevel.matrood.Audio452923.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.garlevel.matrood.Audio452923.PlaylistManager.broadcast.ERROR".equals(action)) {
                String strStatus = intent.getStringExtra("com.garlevel.matrood.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    // valueOf throws IllegalArgumentException on an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service while it holds this
     * playlist. Otherwise it disables the seek bar and shows 0:00 with the no_track title. A
     * layout without a seek bar skips all of it.
     */
    private void refreshPlayerUi()
    {
        progressBar = findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (playerService != null && isCurrentPlaylistPlaying()) {
                progressBar.setEnabled(true);

                // Without a track only the progress resets; seeking still stays enabled.
                if (playerService.hasTrack()) {
                    int duration = playerService.getDuration();
                    progressBar.setMax(duration);
                    // The service's title replaces the current one only when no title or view is
                    // known yet, or when the title reads no_track.
                    if (titleView == null || currentTitle == null) {
                        setTrackTitle(playerService.getTitle());
                    }
                    else if (currentTitle.equals(getString(R.string.no_track))) {
                        setTrackTitle(playerService.getTitle());
                    }
                    int currentPosition = playerService.getPosition();
                    String curTime = "0:00";
                    // A position of -1 shows 0:00 and an empty bar.
                    if (currentPosition != -1) {
                        progressBar.setProgress(currentPosition);
                        curTime = TimeFormatter.format(currentPosition);
                    } else {
                        progressBar.setProgress(0);
                    }
                    setCurrentTime(curTime);

                    duration = playerService.getDuration();
                    String totalTime = "0:00";
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    setTotalTime(totalTime);
                    // Starts the once-a-second updater only while playing; it stops rescheduling
                    // itself when playback stops.
                    if (playerService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }

                // Replaced on each refresh. Only user drags seek, and only while the service holds
                // this playlist; the time label follows the drag either way.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser) {
                            // update time view
                            if (playerService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    playerService.seekTo( progress);
                                }
                                String currentTime = TimeFormatter.format( progress);
                                setCurrentTime( currentTime);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(playerService.isPlaying());
            } else {
                // The list is redrawn too, so no row keeps a playing look.
                progressBar.setEnabled(false);

                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Needs the time view to be looked up. It ends with the time visible, so a stopped blink never
     * leaves it hidden.
     */
    private void stopTimeBlink()
    {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service once a second while playing and mirrors the position into the seek bar and
     * time label. It stops when the service or seek bar is gone or playback stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (playerService != null) {
                int currentPosition;
                if (progressBar != null) {
                    currentPosition = playerService.getPosition();
                    // A position of -1 shows 0:00.
                    if (currentPosition != -1) {
                        progressBar.setProgress(currentPosition);
                        String currentTimeStr = TimeFormatter.format(currentPosition);
                        setCurrentTime(currentTimeStr);
                    } else {
                        progressBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    // Rescheduling only while playing ends the loop on pause or stop.
                    if (playerService.isPlaying()) {
                        progressBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

}
