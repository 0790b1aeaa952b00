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
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
 * The activity is its own click listener for the transport buttons and the adapter's row-click and
 * context-menu listener, so PlaylistAdapter calls back into onTrackSelected and populateTrackMenu.
 */
@SuppressWarnings("Convert2Lambda")
public class Audio456589 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the audio,
     * ringtone and playlist-manager receivers, so those broadcasts stay inside the app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Found in onCreate from R.id.recycler; refreshPlaylistView creates its adapter the first
     * time, and methods that call getAdapter() on it expect onCreate to have run.
     */
    protected RecyclerView playlistView;
    /**
     * Scrolls to the saved "listIndex" row in refreshPlaylistView and supplies the first
     * completely visible row that savePlaybackState stores.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Looked up on first use; updatePlayPauseButtons keeps exactly one of this and pauseButton
     * visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Found on first use by setCurrentTimeText; timeBlinker toggles its visibility while playback
     * is paused.
     */
    private TextView currentTimeView;
    /**
     * Cached title view. playTrack and onStop set it to null, which makes the next
     * updatePlaybackUi rewrite the title from the service.
     */
    private TextView titleView;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists; saved as "StatusText"
     * and compared with R.string.no_track to decide whether a real title is showing.
     */
    private String statusText;
    private TextView totalTimeView;

    /**
     * Blink phase for timeBlinker: the tick applies it to the time view, then inverts it.
     */
    private boolean timeVisible = false;

    /**
     * The activity's playlist. It is replaced by the manager's LOADED or EXPANDED broadcast, or
     * built inline in onCreate, and onServiceConnected swaps it for the service's own object when
     * the two match.
     */
    private Playlist playlist;
    private CacheListener cacheListener;
    /**
     * Started once the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Created with the activity, so its posts run on the main thread; lookup callbacks use it to
     * remove and show dialogs there.
     */
    private final Handler handler = new Handler();
    /**
     * Set only from the binder in onServiceConnected and cleared in onDestroy; it stays null until
     * the first bind completes, so most callers check it.
     */
    private AudioService audioService;
    /**
     * Set when the connection arrives and cleared in onStop; onServiceDisconnected clears it but
     * leaves audioService set.
     */
    private boolean serviceBound = false;
    /**
     * Raised just before bindService so onStart does not bind twice while a connection is pending,
     * and so onStop unbinds even if no connection has arrived yet.
     */
    private boolean serviceBinding = false;
    /**
     * True while the info dialog (id 2) should show; saved as "ShowingTrackInfo", and
     * onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Records a refresh animation requested before the options menu existed; onCreateOptionsMenu
     * replays it through startRefreshAnimation.
     */
    private boolean refreshPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the track resource arrays describe an expandable playlist. It chooses manager-driven
     * loading over the inline build, and gates the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; set only when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * When true, refreshPlaylistView or onServiceConnected starts track 0 if the service is idle,
     * or is paused on a different playlist, and then clears the flag.
     */
    private boolean autoPlayPending;
    /**
     * Static helper shared by every instance; isParentReachable passes it this activity and
     * "material".
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    /**
     * These four flags gate both the context menu entries added in populateTrackMenu and the
     * matching actions in onContextItemSelected.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;

    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * -1 until onCreate resolves the app label; the share paths use it for the fallback "listening
     * to" text.
     */
    int appLabelResId = -1;
    /**
     * Set only by onToolbarSwatchReady, then used as the controls' background colour.
     */
    private int toolbarColor;
    /**
     * The refresh menu item, or null before the menu exists or when the refresh action was
     * removed; the refresh animation expands and collapses its action view.
     */
    private MenuItem refreshItem;
    /**
     * Carries a ringtone request across permission dialogs and the settings screen: 1 ringtone, 2
     * notification, 3 alarm, matching the context menu group ids; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row for the pending ringtone request, or -1; it is reset together with
     * pendingRequestCode on every path that ends the request.
     */
    private int pendingTrackIndex = -1;
    /**
     * One Toast, created on the first showToast call and reused afterwards, with its text replaced
     * each time.
     */
    private Toast toast = null;

    /**
     * Tint colours for the controls; applyThemeColors overwrites both from onCreate onward, and
     * the shuffle and repeat indicators switch between them by mode.
     */
    private int primaryColor = -0x20000001;
    private int secondaryColor = -0x20000001;

    /**
     * Running metadata lookup behind the progress dialog (id 3); it is cancelled when that dialog
     * is cancelled or the activity is destroyed, and callbacks set it to null when they finish.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Keeps the share item in the options menu as an always-shown action; when false,
     * onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = true;

    /**
     * Stream URL whose metadata lookup last failed, saved across recreation. Being volatile, a
     * write from the lookup's failure callback is seen by any thread that reads it later.
     */
    volatile String lastBadUrl;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1; it is used once and then
     * reset to -1.
     */
    private int autoPlayTrack = -1;

    private static boolean enabled = true;

    /**
     * Found again on every updatePlaybackUi and set to null in onStop, which also ends the
     * progressUpdater loop at its next run.
     */
    private SeekBar seekBar;

    /**
     * Set as soon as the bind is requested, before any connection arrives, so onStop always pairs
     * the bind with an unbind.
     */
    private boolean cacheServiceBound;

    /**
     * Content view of the info dialog, inflated in onCreateDialog(2); onPrepareDialog and
     * onSaveInstanceState read its child views.
     */
    private View trackInfoView;
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * These fields hold what the info dialog shows, filled by fillTrackInfo and the lookup
     * callbacks and saved and restored across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), parcelled as
     * "GettingTrackInfo", and its presence after recreation forces a fresh playlist load.
     */
    AudioItem pendingTrackItem;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Bound cache service, set in cacheServiceConnection; download and cache actions fall back to
     * intents when it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * The service and this screen share playback only when the service's playlist matches this one
     * by matches(); the transport controls and AudioServiceReceiver use this check so that another
     * playlist's playback does not drive this screen.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * A null url never counts as new.
     */
    private boolean differsFromLastBad(String url)
    {
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * A cache entry counts only when the cache service is bound, the name is non-empty and the
     * file resolved by getFilePath exists on disk.
     */
    private boolean isCachedFileValid(String fileName)
    {
        return (audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getFilePath(fileName)).exists());
    }

    /**
     * A missing TelephonyManager counts as telephony present, so false comes only from a device
     * that reports PHONE_TYPE_NONE. False hides the ringtone menu entry and refuses the ringtone
     * type in setAsRingtone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return ((telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Below API 23 (M) the check is skipped and the result is true; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);

        return result;
    }

    /**
     * First stage of the ringtone chain when system settings cannot be written. It stores the
     * request, asks for confirmation, and on OK opens the system write-settings screen;
     * onActivityResult then rechecks and, if granted, continues with setRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(final int requestCode, int requestTrackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = requestTrackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                // The package URI opens the write-settings page for this app
                                // instead of a general list.
                                intent.setData(Uri.parse("package:com.garlevel.matrood"));

                                // Request code 50 must match the case in onActivityResult, which
                                // resumes the pending request.
                                startActivityForResult(intent, 50);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, and any other button, drop the request so a later
                                // settings result does not act on it.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;

                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override public void onCancel(DialogInterface dialog)
                    {
                        // Back or a touch outside the dialog also drops the request.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Second stage of the ringtone chain: writing the file needs WRITE_EXTERNAL_STORAGE. If it is
     * missing, a rationale dialog or a direct request follows, and onRequestPermissionsResult uses
     * the same request code 1 to 3 to pick the type; if it is granted, the type is applied at
     * once.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // A rationale is shown only when the platform reports that the user has refused
            // before; otherwise the system prompt is shown directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestCode here holds the same value as requestCode,
                                    // set at the top of the method.
                                    ActivityCompat.requestPermissions(Audio456589.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);

                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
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
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else
        {
            // Request codes 1-3 are the context menu groups; they map to ringtone types
            switch (requestCode)
            {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared only on this immediate path; while a permission prompt is open, the values
            // stay set so onRequestPermissionsResult can read pendingTrackIndex.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * If the options menu is not built yet, the request is kept in refreshPending and
     * onCreateOptionsMenu starts the animation once refreshItem exists.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
        else
            refreshPending = true;
    }

    /**
     * Always clears refreshPending, so an animation requested before the menu existed is not
     * replayed after the refresh ends.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        refreshPending = false;
    }

    /**
     * Asks the manager service to load the JSON playlist file with the given maximum age. The
     * answer comes as a PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED, which makes the
     * receiver expand the playlist from resources; onCreate passes DateUtils.DAY_IN_MILLIS
     * (86,400,000 ms) or 0.
     */
    private void loadPlaylist(long maxAgeMilliSecs)
    {
        Intent intent = new Intent("com.garlevel.matrood.Audio456589.PlaylistManager.action.LOAD",
            null, this, Audio456589_PlaylistManager.class);

        intent.putExtra("com.garlevel.matrood.PlaylistManager.extra.FILENAME", "Audio456589_playlist.json");
        intent.putExtra("com.garlevel.matrood.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

        startService(intent);
    }

    /**
     * The playlist goes to the manager through its static setter, not through the intent, so the
     * setter runs before the SAVE intent is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.garlevel.matrood.Audio456589.PlaylistManager.action.SAVE",
            null, this, Audio456589_PlaylistManager.class);

        intent.putExtra("com.garlevel.matrood.PlaylistManager.extra.FILENAME", "Audio456589_playlist.json");

        Audio456589_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays. An empty shell carrying the key, current
     * modes and class name goes into the manager's static slot, the intent names the four track
     * arrays, and SAVE_AFTER_EXPANDING asks the manager to write the JSON file as well. The
     * refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist()
    {
        // Built with the application context; onRestart and the receiver call this method too.
        Intent intent = new Intent("com.garlevel.matrood.Audio456589.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio456589_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = "Audio456589/playlist_875570_391844_456589";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        // The shell from build() is what the manager finds in its slot when the EXPAND intent is
        // handled.
        Audio456589_PlaylistManager.setCurrentPlaylist(
            expander.build());

        intent.putExtra("com.garlevel.matrood.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio456589_track_files);

        intent.putExtra("com.garlevel.matrood.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio456589_track_titles);

        intent.putExtra("com.garlevel.matrood.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio456589_track_descriptions);

        intent.putExtra("com.garlevel.matrood.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio456589_track_types);

        intent.putExtra("com.garlevel.matrood.PlaylistManager.extra.FILENAME", "Audio456589_playlist.json");
        intent.putExtra("com.garlevel.matrood.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist: it creates the adapter the first time and otherwise hands the
     * adapter the new playlist, then scrolls to the row saved under "listIndex" in the activity's
     * own preferences. After that it runs any pending auto-play once, which needs both a playlist
     * and a bound service.
     */
    private void refreshPlaylistView()
    {
        if (playlistView == null)
            return;

        if (playlistView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio456589);

            playlistView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            // Stored by savePlaybackState; 0 when nothing was saved yet.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Without a bound service auto-play waits; onServiceConnected runs the same auto-play
        // logic once the bind completes.
        if (playlist == null || audioService == null)
            return;

        if (autoPlayTrack >= 0)
        {
            boolean differentPlaylists = !playlist.matches(audioService.getPlaylist());

            // Auto-play never interrupts playback in progress, and it replaces paused playback
            // only when the service is on another playlist. Example: autoPlayTrack 3 with the
            // service stopped plays track 3; with the service playing, nothing starts and the
            // request is still consumed.
            if (audioService.isStopped() ||
                (audioService.isPaused() && differentPlaylists))
                playTrack(autoPlayTrack);

            autoPlayTrack = -1;
        }
        else if (autoPlayPending)
        {
            boolean differentPlaylists = !playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() ||
                (audioService.isPaused() && differentPlaylists))
                playTrack(0);
        }
        else
            return;

        autoPlayPending = false;
    }

    /**
     * Makes index current, hands this playlist to the service with its error count reset, and
     * sends a PLAY intent with TRACK_INDEX. If the service is not bound yet, the same intent binds
     * it and onServiceConnected updates the UI; otherwise the UI is updated at once. With no
     * adapter item or no service, only the playlist cursor moves.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrent(index);

        // Reads playlistView without a null check, so it relies on onCreate having found the list.
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

        AudioItem item = ( adapter != null ?
            (AudioItem)adapter.getItem(index) :
            null );

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setPlayOnStart(false);

            Intent intent = new Intent(audioService.playAction(), null,
                this, audioService.getClass());

            intent.putExtra("com.garlevel.matrood.extra.TRACK_INDEX", index);

            startService(intent);

            // Dropping the cached title view makes updatePlaybackUi write the new track's title
            // instead of keeping the old one.
            titleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Runs every 1000 ms through seekBar.postDelayed while the service reports playing. It stops
     * when the service or seek bar is gone, for example after onStop sets seekBar to null, or when
     * playback is not playing, and updatePlaybackUi starts it again. A position of -1 means
     * unknown and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;

            if (seekBar == null)
                return;

            int currentPosition = audioService.getPosition();

            if (currentPosition != -1)
            {
                seekBar.setProgress(currentPosition);

                String currentTimeTxt = TimeFormatter.format(currentPosition);
                setCurrentTimeText(currentTimeTxt);
            }
            else
            {
                seekBar.setProgress(currentPosition);

                String currentTimeTxt = "0:00";
                setCurrentTimeText(currentTimeTxt);
            }

            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * Bridges the bound AudioService and this screen: it takes the service from the binder,
     * refreshes the controls, and resumes the time blink if our playlist is paused. It then
     * reconciles the two playlists, runs any pending auto-play, and redraws the shuffle and repeat
     * indicators from the stored modes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).service.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist())
            {
                if (audioService.getState() == AudioService.PlayerState.Paused)
                {
                    if (timeBlinker != null)
                        timeBlinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist that matches ours is adopted, so both sides share
                // one object; an empty or missing one is replaced by ours. A non-empty playlist
                // that does not match is left alone, and the service keeps playing it.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        // Sharing one object lets mode changes and cursor moves show up on both
                        // sides, and lets setPlaylistMode's isEqual check avoid shuffling the list
                        // twice.
                        playlist = servicePlaylist;

                        audioService.errorCount = 0;
                        audioService.setPlayOnStart(false);

                        PlaylistAdapter adapter =
                            (PlaylistAdapter)playlistView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);

                    audioService.errorCount = 0;
                    audioService.setPlayOnStart(false);
                }

                // Same one-shot auto-play as in refreshPlaylistView, except that here the track
                // starts regardless of the service's current state.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);

                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Dispatches on the clicked view's id. Play hands this playlist to the service and starts it
     * at the playlist's current index (0 with no playlist); pause and stop send intents; previous
     * and next use the service only when it is on this playlist; shuffle toggles SEQUENTIAL and
     * SHUFFLE; repeat cycles OFF, ONE_TRACK, ALL_TRACKS. Every action except previous and next
     * does nothing while the service is unbound.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service is given this playlist on every play, so play after browsing
                    // switches the service to this screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    Intent intent = new Intent(audioService.playAction(), null,
                            this, audioService.getClass());

                    int initialTrackIndex = (playlist != null ? playlist.currentIndex() : 0);

                    intent.putExtra("com.garlevel.matrood.extra.TRACK_INDEX", initialTrackIndex);
                    // PLAYER_TYPE 0 is also what onStart and the download auto-play intent send.
                    intent.putExtra("com.garlevel.matrood.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();

                    return;
                }

                return;
            }

            if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.pauseAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }

                return;
            }

            if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.stopAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }

                return;
            }

            if (id == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.prevAction(), null,
                            this, audioService.getClass());

                    startService(intent);

                    return;
                }

                // When the service is on another playlist, only this playlist's cursor moves, and
                // the rows are redrawn to show the new current track without playing it.
                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return;
            }

            if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.nextAction(), null,
                            this, audioService.getClass());

                    startService(intent);

                    return;
                }

                // Here next moves the cursor with AdvanceReason.MANUAL instead of asking the
                // service.
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return;
            }

            if (id == R.id.indicator_shuffle)
            {
                Playlist.PlayMode shuffleMode = getShuffleMode();

                // Any mode other than SEQUENTIAL counts as shuffle on, so the toggle always
                // returns to SEQUENTIAL from it.
                if (shuffleMode == Playlist.PlayMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.PlayMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.PlayMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }

                return;
            }

            if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Each press moves one step: OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
                // a toast naming the new mode.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));

                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));

                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));

                        break;

                    default:
                        break;
                }

                return;
            }
        }
    }

    /**
     * Each tick flips the elapsed-time view, so it blinks while paused. stopTimeBlink leaves
     * it visible.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // timeVisible starts false, so the first tick hides the time and the next shows it
                // again.
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Does nothing until the time view has been found; otherwise it stops the blink and forces the
     * view visible, so a blink stopped in its hidden phase does not leave the time blank.
     */
    private void stopTimeBlink()
    {
        if (timeBlinker != null && currentTimeView != null)
        {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The view is found on first use and kept; a missing view makes the call a no-op.
     */
    private void setCurrentTimeText(String currentTimeTxt)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(currentTimeTxt);
    }

    private void setTotalTimeText(String totalTimeTxt)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(totalTimeTxt);
    }

    /**
     * statusText is recorded before the view lookup, so saved state keeps the text even while no
     * title view exists.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream and, for the ringtone type, that the device has telephony;
     * each failure shows a toast and stops. The item, the playlist folder and the type then go to
     * SetRingtoneService, which does the work.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(state);

        if (!mediaMounted)
        {
            // getRingtoneTypeName throws for any type other than the three RingtoneManager types
            // that callers pass here.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

            return;
        }

        Playlist curPlaylist = playlist;

        if (curPlaylist != null)
        {
            AudioItem audioItem =
                curPlaylist.isValidIndex(trackIndex) ? curPlaylist.itemAt(trackIndex) : null;

            if (audioItem != null)
            {
                if (audioItem.source.isLive())
                {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();

                    return;
                }

                boolean hasTelephony = hasTelephony();

                if (!hasTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();

                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);

                intent.putExtra("com.garlevel.matrood.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.garlevel.matrood.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.garlevel.matrood.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                startService(intent);
            }
            else
            {
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lowercasing "Audio" gives the event name "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Row tap from the adapter: a negative index is ignored, and any other index plays at once
     * through playTrack.
     */
    @Override
    public void onTrackSelected(int index)
    {
        if (index < 0)
            return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's long-press menu. The group id names the action (1 ringtone, 2 notification, 3
     * alarm, 4 share, 6 info) and the item id carries the playlist position, which
     * onContextItemSelected decodes. The info entry needs a real item, and the ringtone entry also
     * needs telephony.
     */
    @Override
    public void populateTrackMenu(ContextMenu menu, int position)
    {
        if (playlist == null)
            return;

        if (!playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.itemAt(position);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);

            // Position 0 becomes item id 0, so positions are never -1; onContextItemSelected
            // relies on -1 meaning a foreign item.
            menu.add(0x06, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (allowRingtone && hasTelephony())
            menu.add(0x01, position, 0, R.string.audio_context_menu_ringtone);

        if (allowNotificationSound)
            menu.add(0x02, position, 0, R.string.audio_context_menu_notification_sound);

        if (allowAlarmSound)
            menu.add(0x03, position, 0, R.string.audio_context_menu_alarm_sound);

        if (allowShare)
            menu.add(0x04, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio456589_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is prepared, so the check marks follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null)
        {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();

            if (shuffleSubMenu != null)
            {
                Playlist.PlayMode shuffleMode = getShuffleMode();
                MenuItem modeMenuItem = null;

                // Any mode other than SEQUENTIAL checks the "on" entry.
                if (shuffleMode == Playlist.PlayMode.SEQUENTIAL)
                    modeMenuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                else
                    modeMenuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);

                if (modeMenuItem != null)
                    modeMenuItem.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null)
        {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();

            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                MenuItem modeMenuItem = null;

                switch (repeatMode)
                {
                    // An unknown repeat mode checks "off", the same as OFF.
                    case OFF:
                    default:
                        modeMenuItem = repeatSubMenu.findItem(R.id.repeat_mode_off);
                        break;

                    case ONE_TRACK:
                        modeMenuItem = repeatSubMenu.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        modeMenuItem = repeatSubMenu.findItem(R.id.repeat_mode_all);
                        break;
                }

                if (modeMenuItem != null)
                    modeMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for items handled here. Repeat entries need a playlist and otherwise go to the
     * superclass; shuffle entries set the mode but are still passed on. Share builds the text from
     * the service's now-playing title and URL, else from this playlist's current item, else from
     * the app label; refresh saves the scroll state, then rebuilds the playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        boolean handled = true;

        if (id == R.id.repeat_mode_single)
        {
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
                handled = false;
        }
        else if (id == R.id.repeat_mode_all)
        {
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
                handled = false;
        }
        else if (id == R.id.repeat_mode_off)
        {
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
                handled = false;
        }
        else if (id == R.id.shuffle_mode_on)
        {
            // The shuffle items are passed on to the base class as well
            setPlaylistMode(Playlist.PlayMode.SHUFFLE, null);
            handled = false;
        }
        else if (id == R.id.shuffle_mode_off)
        {
            setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, null);
            handled = false;
        }
        else if (id == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.share)
        {
            String listeningText = "";

            if (audioService != null && audioService.hasTrack())
            {
                String mediaTitle = audioService.getTitle();

                // The service's placeholder "no track" title is left out of the shared text.
                if (mediaTitle != null && mediaTitle.length() > 0 &&
                    !mediaTitle.equals(getString(R.string.no_track)))
                    listeningText = getString(R.string.listening_to, mediaTitle);

                AudioItem audioItem = audioService.getCurrentItem();

                if (audioItem != null && audioItem.hasUrl())
                {
                    // A space separates the "listening to" text from the URL, for example the text
                    // for "Song" followed by " a.mp3".
                    if (listeningText.length() > 0)
                        listeningText += " ";

                    listeningText += audioItem.url;
                }
            }
            else if (playlist != null &&
                playlist.currentIndex() != -1)
            {
                AudioItem audioItem = playlist.currentItem();

                listeningText = buildListeningText(audioItem);
            }

            // With no text built, the share names the app label instead.
            if (listeningText.length() == 0)
                listeningText = getString(R.string.listening_to, AppName.getLabel(this, appLabelResId));

            Intent intent = new Intent(Intent.ACTION_SEND);

            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, listeningText);

            startActivity(intent);
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.stopAction(), null,
                        this, audioService.getClass());

                startService(intent);
            }
        }
        else if (id == R.id.refresh)
        {
            // The scroll position and player state are stored before the list is rebuilt, so
            // refreshPlaylistView can scroll back to the same row.
            savePlaybackState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
        }
        else
        {
            handled = false;
        }

        // Unhandled items, shuffle ones included, go to the superclass, whose answer is returned.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }

        return true;
    }

    /**
     * Formats an item as title, then album, artist and year in parentheses separated by commas,
     * then the URL after a space. Example: title "Song", album empty, artist "Band", year "1999",
     * URL "a.mp3" gives "Song (Band, 1999) a.mp3". With no title only the URL is used; the result
     * is always passed through R.string.listening_to.
     */
    private String buildListeningText(AudioItem audioItem) {
        String listeningText = "";

        if (audioItem != null)
        {
            String itemTitle = audioItem.title;

            if (itemTitle != null && itemTitle.length() > 0)
            {
                String albumName = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbumName = (albumName != null && albumName.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parentheses appear only if at least one of album, artist or year is
                // non-empty; missing parts are skipped without leaving stray commas.
                if (hasAlbumName || hasArtist || hasYear)
                {
                    itemTitle += " (";

                    if (hasAlbumName)
                    {
                        itemTitle += albumName;

                        if (hasArtist)
                            itemTitle += ", " + artist;
                        if (hasYear)
                            itemTitle += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        itemTitle += artist;

                        if (hasYear)
                            itemTitle += ", " + year;
                    }
                    else if (hasYear)
                    {
                        itemTitle += year;
                    }

                    itemTitle += ")";
                }

                if (audioItem.hasUrl())
                {
                    if (itemTitle.length() > 0)
                        itemTitle += " ";

                    itemTitle += audioItem.url;
                }

                listeningText = itemTitle;
            }
            else
            {
                String listeningUrl = audioItem.url;

                if (listeningUrl != null && listeningUrl.length() > 0)
                    listeningText = audioItem.url;
            }
        }
        return getString(
            R.string.listening_to, listeningText);
    }

    /**
     * Shuffle on tints the button with primaryColor; any other mode falls into the sequential
     * case, which also resets the drawable and tints with secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.PlayMode shuffleMode)
    {
        ImageButton shuffleButton =
            (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            switch (shuffleMode)
            {
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

                    break;

                default:
                case SEQUENTIAL:
                    Resources res = getResources();
                    Drawable drawable = res.getDrawable(R.drawable.ic_shuffle_black_24dp);

                    shuffleButton.setImageDrawable(drawable);
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted with
     * primaryColor; OFF and any other mode use the plain icon with secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton =
            (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            switch (repeatMode)
            {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * On connect it selects the shared "audio_cache.dat" store and merges this screen's
     * "Audio456589_cache.dat", in that order, then starts a CacheSyncTask to reconcile row states
     * with files and playback. The task holds the activity through its field, set before execute.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).service.get();
            cacheServiceBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadForMerge("Audio456589_cache.dat");

            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio456589.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            // cacheListener is also dropped on disconnect; audioCacheService keeps its last
            // reference.
            cacheListener = null;
        }
    };

    /**
     * Reads "PLAYLIST_MODE" from the shared file, defaulting to SEQUENTIAL; valueOf throws for a
     * stored name that is not a PlayMode. The fallback chain below runs only when prefs is null,
     * because otherwise valueOf has either returned a mode or thrown.
     */
    private Playlist.PlayMode getShuffleMode()
    {
        Playlist.PlayMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name());
            shuffleMode = Playlist.PlayMode.valueOf(modeName);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.playMode;
            else if (audioService != null)
                shuffleMode = audioService.getDefaultPlaylistMode();
            else
                shuffleMode = Playlist.PlayMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * The activity's list is reshuffled each time. The service list is reshuffled only when it is
     * not the activity's own list object, so a list both hold is shuffled once. The
     * mode is stored in a named prefs file shared by every audio activity.
     */
    private void setPlaylistMode(Playlist.PlayMode shuffleMode, String altText)
    {
        if (playlist != null)
        {
            playlist.playMode = shuffleMode;

            if (shuffleMode == Playlist.PlayMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist =
            (audioService != null ? audioService.getPlaylist() : null);

        if (servicePlaylist != null)
        {
            servicePlaylist.playMode = shuffleMode;

            if (shuffleMode == Playlist.PlayMode.SHUFFLE)
            {
                // With no activity playlist, the service playlist counts as different and is
                // shuffled on its own.
                boolean differentPlaylists = (playlist == null);

                if (playlist != null)
                    differentPlaylists = !servicePlaylist.isEqual(playlist);

                if (differentPlaylists)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the file before returning, so a getShuffleMode call right after,
                // here or in another audio activity, sees the new mode.
                editor.commit();
            }
        }

        if (altText != null && altText.length() > 0)
            showToast(altText);
    }

    /**
     * Same scheme as getShuffleMode for "REPEAT_MODE", defaulting to OFF, with the same fallback
     * chain that runs only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String modeName =
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getDefaultRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Sets the repeat mode through the service's setter, on this playlist's field, on the
     * indicator and in the same shared file as the shuffle mode, then shows the toast text if
     * given; onOptionsItemSelected passes null, so menu changes show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String altText)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (altText != null && altText.length() > 0)
            showToast(altText);
    }

    /**
     * Named file shared across audio activities; the scroll row and player state instead go to
     * getPreferences, which is private to this activity.
     */
    private SharedPreferences getPrefs()
    {
        final String prefsName = "com.garlevel.matrood.AudioActivity";

        return getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Stores the first completely visible row (0 when none is, since the layout manager returns
     * -1) as "listIndex", together with the playlist's player state and current track, in the
     * activity's own preferences. onPause and the refresh action call it.
     */
    private void savePlaybackState()
    {
        if (layoutManager == null)
            return;

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (listIndex == -1)
            listIndex = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();

        if (editor == null)
            return;

        editor.putInt("listIndex", listIndex);

        if (playlist != null)
        {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.currentIndex());
        }

        editor.commit();
    }

    /**
     * Brings a freshly loaded or expanded playlist into the bound service. If the service is on a
     * different playlist object, that playlist must be the same as the new one (by matches), or the
     * service is left alone. Otherwise the current track index is carried across, so a reload does
     * not restart or jump playback.
     */
    private void syncServicePlaylist(Playlist newServicePlaylist)
    {
        if (audioService == null || newServicePlaylist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            // The static Playlist.reset() runs before any comparison, whenever the service already
            // holds a playlist.
            Playlist.reset();

            // When the service list isEqual the new list, no index needs carrying over and only
            // the player state is copied.
            if (!servicePlaylist.isEqual(playlist))
            {
                // A service playlist that does not match the new one is left alone and the method
                // returns; the service stays on its list.
                if (!servicePlaylist.matches(newServicePlaylist))
                    return;

                int servicePlaylistTrackIndex = servicePlaylist.currentIndex();

                // The service playlist's cursor is trusted only if the item there is the service's
                // current track. Otherwise the current item is looked up in the new playlist by
                // identity, then by URL; for example, a track at index 4 that the new list holds
                // at 2 yields 2.
                if (servicePlaylistTrackIndex == -1 ||
                    !AudioItem.isSameTrack(servicePlaylist.itemAt(servicePlaylistTrackIndex),
                        audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null)
                    {
                        servicePlaylistTrackIndex =
                            newServicePlaylist.indexOf(currentItem);

                        if (servicePlaylistTrackIndex == -1)
                            servicePlaylistTrackIndex =
                                newServicePlaylist.indexOfUrl(currentItem.url);
                    } else {
                        servicePlaylistTrackIndex = -1;
                    }
                }

                // An index not found (-1) leaves the new playlist's cursor where it was.
                if (newServicePlaylist.isValidIndex(servicePlaylistTrackIndex))
                    newServicePlaylist.setCurrent(
                        servicePlaylistTrackIndex);
            }

            newServicePlaylist.playerState = audioService.getState();
        }

        // Every path that gets here gives the service the new playlist and resets its error count.
        audioService.setPlaylist(newServicePlaylist);
        audioService.errorCount = 0;
    }

    /**
     * Builds the info dialog text for an item. With stream stats, the title gets the station name
     * after a blank line, and the stats text lists online status, current and unique listeners,
     * peak and maximum listeners, and bitrate, one per line. Artist, album and year are reset to
     * empty so values from a previous item never show; the lookup callbacks fill them afterwards.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackData shoutcastInfo)
    {
        String shoutcastText;

        // The TrackData.empty() object, compared by reference, counts like null: no stats and the
        // plain title.
        if (shoutcastInfo != null && shoutcastInfo != TrackData.empty())
        {
            String lineSeparator = System.getProperty("line.separator");

            trackInfoTitle = shoutcastInfo.getName().length() > 0 ?
                audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getName() :
                audioItem.title;

            shoutcastText = new StringBuilder()
                .append(getString(shoutcastInfo.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline))
                .append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners,
                    shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners))
                .append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners))
                .append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners))
                .append(lineSeparator)
                .append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate))
                .toString();
        }
        else
        {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Callback target of the stream lookup. The task fields are cleared at once, and the dialog
     * work is posted to the main-thread handler: the progress dialog goes, the fields are filled,
     * scrolling is reset, and the info dialog opens.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackData shoutcastInfo)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog discards the managed progress dialog, so the next showDialog(3)
                    // builds it again and onPrepareDialog starts a new lookup.
                    removeDialog(3);
                    fillTrackInfo(audioItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(audioItem.url);
                }
            });
        }
    }

    /**
     * Drops the finished lookup: its task and the item it was for.
     */
    void clearTrackInfo()
    {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Opens the info dialog scrolled to the top.
     */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Removes the progress dialog of the lookup.
     */
    void hideTrackInfoProgress()
    {
        removeDialog(3);
    }

    /**
     * The menu item id carries the playlist position (see populateTrackMenu) and the group
     * id the action. An id of -1 means the item is not one of ours and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id is the playlist position set in populateTrackMenu.
        int playlistIndex = menuItem.getItemId();

        if (playlistIndex == -1)
            return super.onContextItemSelected(menuItem);

        boolean logEvent = false;

        switch (menuItem.getGroupId())
        {
            // Groups 1 to 3 go through write-settings first, then storage permission; the group id
            // doubles as the request code, so the later callbacks can tell which ringtone type to
            // set.
            case 0x01:
                if (!allowRingtone)
                    break;

                if (canWriteSettings())
                    setRingtoneWithPermission(1, playlistIndex);
                else
                    requestWriteSettingsPermission(1, playlistIndex);

                break;

            case 0x02:
                if (!allowNotificationSound)
                    break;

                if (canWriteSettings())
                    setRingtoneWithPermission(2, playlistIndex);
                else
                    requestWriteSettingsPermission(2, playlistIndex);

                break;

            case 0x03:
                if (!allowAlarmSound)
                    break;

                if (canWriteSettings())
                    setRingtoneWithPermission(3, playlistIndex);
                else
                    requestWriteSettingsPermission(3, playlistIndex);

                break;

            case 0x04:
                if (!allowShare)
                    break;

                {
                    // Sharing builds the same text as the options menu share, but for the
                    // long-pressed row instead of the current track.
                    Intent sendIntent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem =
                            playlist.itemAt(playlistIndex);

                        if (audioItem != null)
                        {
                            String listeningText =
                                buildListeningText(audioItem);

                            if (listeningText.length() == 0)
                            {
                                listeningText =
                                    getString(R.string.listening_to,
                                        AppName.getLabel(this, appLabelResId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null)
                        startActivity(sendIntent);
                }

                break;

            // The info entry stores the item and opens the progress dialog; onPrepareDialog(3)
            // then picks the item up and starts the lookup that fits its source.
            case 0x06:
            {
                if (playlist != null)
                {
                    AudioItem audioItem =
                        playlist.itemAt(playlistIndex);

                    if (audioItem != null)
                    {
                        audioItem.source.isLive();

                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }

                break;
            }

            // Downloads the track and starts playback when done. The PendingIntent replays a PLAY
            // intent for this playlist, and carries a second PendingIntent that can reload the
            // playlist from its JSON file if the service has lost it. Each PendingIntent gets its
            // own request code from IdGenerator, so neither overwrites the other.
            case 0x0b:
            {
                AudioItem audioItem =
                    playlist != null ? playlist.itemAt(playlistIndex) : null;

                // Live streams and items that are not downloadable are skipped without any
                // message.
                if (audioItem == null || !audioItem.isDownloadable() ||
                    audioItem.source.isLive())
                    break;

                // The autoplay PendingIntent uses this code; the load PendingIntent takes a second
                // one from IdGenerator.
                int requestCode = IdGenerator.next();
                Playlist currentPlaylist = playlist;
                String title = audioItem.title;

                Intent streamIntent = new Intent("com.garlevel.matrood.audio.action.PLAY",
                    null, this, AudioService.class);

                streamIntent.putExtra("com.garlevel.matrood.extra.TRACK_INDEX", playlistIndex);
                streamIntent.putExtra("com.garlevel.matrood.extra.PLAYER_TYPE", 0);

                // The playlist id and the manager prefix let the service tell which playlist the
                // replayed PLAY intent refers to.
                if (currentPlaylist != null)
                    streamIntent.putExtra("com.garlevel.matrood.extra.PLAYLIST_ID",
                        currentPlaylist.id);

                streamIntent.putExtra("com.garlevel.matrood.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio456589_PlaylistManager.getPrefix());

                if (title != null && !title.isEmpty())
                    streamIntent.putExtra("com.garlevel.matrood.extra.TITLE", title);

                Intent loadIntent = Audio456589_PlaylistManager.createLoadIntent(this,
                    "Audio456589_playlist.json");

                streamIntent.putExtra("com.garlevel.matrood.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, streamIntent, 0);

                // If no PendingIntent could be made, a toast reports it and nothing is queued.
                if (autoplayIntent == null)
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG).show();

                    break;
                }

                // A bound cache service queues the download directly; otherwise a DOWNLOAD intent
                // sent through the application context carries the URL and the autoplay
                // PendingIntent.
                if (audioCacheService != null)
                {
                    audioCacheService.enqueueDownload(audioItem.url, false, true, autoplayIntent);
                }
                else
                {
                    Intent cacheIntent = new Intent("com.garlevel.matrood.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);

                    cacheIntent.putExtra("com.garlevel.matrood.extra.FROM_URI", audioItem.url);
                    cacheIntent.putExtra("com.garlevel.matrood.extra.AUTOPLAY", true);
                    cacheIntent.putExtra("com.garlevel.matrood.extra.AUTOPLAY_INTENT", autoplayIntent);

                    startService(cacheIntent);
                }

                logEvent = true;
                break;
            }

            case 0x0c:
            {
                AudioItem audioItem =
                    playlist != null ? playlist.itemAt(playlistIndex) : null;

                if (audioItem == null || !audioItem.isDownloadable() ||
                    audioItem.source.isLive())
                    break;

                // Plain download with no autoplay, again through the bound service or an intent.
                if (audioCacheService != null)
                    audioCacheService.downloadFile(audioItem.url);
                else
                {
                    Intent cacheIntent = new Intent("com.garlevel.matrood.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);

                    cacheIntent.putExtra("com.garlevel.matrood.extra.FROM_URI", audioItem.url);
                    cacheIntent.putExtra("com.garlevel.matrood.extra.AUTOPLAY", false);

                    startService(cacheIntent);
                }

                break;
            }

            case 0x0d:
            {
                // Cancelling works only through a bound cache service; without one, the entry does
                // nothing.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.itemAt(playlistIndex);

                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.url);
                }

                break;
            }

            // Both groups start the row at once through playTrack.
            case 0x0e:
            case 0x0f:
                playTrack(playlistIndex);

                logEvent = true;
                break;

            case 0x10:
                // Pause, and stop below, act only when the row is the current track of the
                // playlist the service is playing; for any other row nothing happens.
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex))
                {
                    audioService.errorCount = 0;
                    audioService.setPlayOnStart(false);

                    Intent audioIntent = new Intent(audioService.pauseAction(), null,
                        this, audioService.getClass());

                    startService(audioIntent);
                }

                break;

            case 0x11:
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex))
                {
                    audioService.errorCount = 0;
                    audioService.setPlayOnStart(false);

                    Intent audioIntent = new Intent(audioService.stopAction(), null,
                        this, audioService.getClass());

                    startService(audioIntent);
                }

                break;

            case 0x12:
                if (audioService != null && playlist != null)
                {
                    boolean refreshAdapter = false;

                    // On the current track this seeks the service to 0 and resets the saved
                    // progress; on any other row only the saved progress in the cache is reset.
                    // The rows are redrawn only when something changed.
                    if (playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(playlistIndex))
                    {
                        audioService.errorCount = 0;
                        audioService.setPlayOnStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.urlAt(playlistIndex), 0);

                        refreshAdapter = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.urlAt(playlistIndex), 0);
                        refreshAdapter = true;
                    }

                    if (refreshAdapter)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                break;

            case 0x13:
            {
                AudioItem audioItem =
                    playlist != null ? playlist.itemAt(playlistIndex) : null;

                if (audioItem == null)
                    break;

                // Deletes the cached file through the bound service, or through a DELETE intent
                // when the service is not bound.
                if (audioCacheService != null)
                {
                    audioCacheService.deleteDownload(audioItem.url);
                }
                else
                {
                    Intent cacheIntent = new Intent("com.garlevel.matrood.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);

                    cacheIntent.putExtra("com.garlevel.matrood.extra.FROM_URI", audioItem.url);

                    startService(cacheIntent);
                }

                break;
            }

            // Any group not handled here goes to the superclass.
            default:
                return super.onContextItemSelected(menuItem);
        }

        if (logEvent)
        {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Result from the write-settings screen (code 50). Permission is checked again, because the
     * user may return without granting it; if granted and a request is still pending, the chain
     * moves on to the storage permission stage. The superclass always sees the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (!canWriteSettings())
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;

                    break;
                }

                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button argument;
     * dismissing with back or a touch outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener okCancelListener,
        DialogInterface.OnCancelListener didCancelListener)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okCancelListener)
            .setNegativeButton(android.R.string.cancel, okCancelListener)
            .setOnCancelListener(didCancelListener);

        alertDialogBuilder
            .create()
            .show();
    }

    /**
     * Codes 1 to 3 mirror the context menu groups and set the matching type for pendingTrackIndex.
     * grantResults may be empty when the request is interrupted, and that counts as denied. The
     * pending request is cleared after every branch, including the one handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Runs in the background over every row, reconciles the cache service's records with files on
     * disk and with playback, and reports whether anything changed; onPostExecute then redraws the
     * rows on the main thread. It reads activity fields through activity, which must be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Audio456589 activity;

        @Override
        protected final Object doInBackground(Object[] parameters)
        {
            boolean changed = false;

            // With no playlist or no bound cache service nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean isCacheAllowed = NetworkUtils.isCachingAllowed();
                boolean isDownloadAllowed = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // Computed once for the whole pass: when the service plays another playlist,
                    // no row is the current one.
                    boolean samePlaylists =
                        activity.playlist.matches(activity.audioService.getPlaylist());

                    // AudioItem.createEmpty() stands in for "nothing playing" when the service is on
                    // another playlist, so matchesTrack stays false for every row.
                    AudioItem currentItem =
                        (samePlaylists ?
                        activity.audioService.getCurrentItem() :
                        AudioItem.createEmpty());

                    int trackCount = activity.playlist.size();

                    for (int n = 0; n < trackCount; n++)
                    {
                        // Cancellation from onStop is honoured between rows.
                        if (isCancelled())
                            break;

                        AudioItem audioItem = activity.playlist.itemAt(n);

                        if (audioItem == null)
                            continue;

                        String streamSource = audioItem.url;
                        boolean isCurrentItem = audioItem.matchesTrack(currentItem);

                        if (activity.audioCacheService.isTracked(streamSource))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(streamSource);

                            // A pinned entry whose file is gone, or a file present while caching
                            // is not allowed, is marked not downloaded.
                            if (cacheItem.pinned)
                            {
                                boolean isValidFile = isCacheAllowed &&
                                    activity.isCachedFileValid(cacheItem.filePath);

                                if (!isValidFile)
                                {
                                    activity.audioCacheService.setDownloaded(streamSource, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean isValidFile = isCacheAllowed &&
                                    activity.isCachedFileValid(cacheItem.filePath);

                                if (isValidFile)
                                    activity.audioCacheService.setDownloaded(streamSource, true);
                                else
                                    activity.audioCacheService.setItemState(streamSource, CacheItem.CacheState.NONE);

                                changed = true;
                            }

                            CacheItem.CacheState cacheItemState = cacheItem.state;

                            // Queued downloads resume only while downloads are allowed, and only
                            // for downloadable items that are not live.
                            if (isDownloadAllowed &&
                                cacheItemState == CacheItem.CacheState.QUEUED)
                            {
                                if (audioItem.isDownloadable() &&
                                    !audioItem.source.isLive())
                                    activity.audioCacheService.downloadFile(audioItem.url);
                            }
                            else if (cacheItemState == CacheItem.CacheState.PLAYING ||
                                cacheItemState == CacheItem.CacheState.STREAMING)
                            {
                                if (!samePlaylists || !isCurrentItem)
                                {
                                    activity.audioCacheService.setItemState(streamSource,
                                        CacheItem.CacheState.STOPPED);

                                    changed = true;
                                }
                            }
                        }

                        // The current row takes its state from the service (STREAMING, PLAYING or
                        // PAUSED), whether or not the cache service tracks it.
                        if (samePlaylists && isCurrentItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setItemState(streamSource,
                                        CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemState(streamSource,
                                        CacheItem.CacheState.PLAYING);
                                }

                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemState(streamSource,
                                    CacheItem.CacheState.PAUSED);

                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service, only the file checks run and playback states
                    // are left alone.
                    int trackCount = activity.playlist.size();

                    for (int n = 0; n < trackCount; n++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem audioItem = activity.playlist.itemAt(n);

                        if (audioItem == null)
                            continue;

                        String streamSource = audioItem.url;

                        if (activity.audioCacheService.isTracked(streamSource))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(streamSource);

                            if (cacheItem.pinned)
                            {
                                boolean isValidFile = isCacheAllowed &&
                                    activity.isCachedFileValid(cacheItem.filePath);

                                if (!isValidFile)
                                {
                                    activity.audioCacheService.setDownloaded(streamSource, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean isValidFile = isCacheAllowed &&
                                    activity.isCachedFileValid(cacheItem.filePath);

                                if (isValidFile)
                                    activity.audioCacheService.setDownloaded(streamSource, true);
                                else
                                    activity.audioCacheService.setItemState(streamSource, CacheItem.CacheState.NONE);

                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;

            // Nothing is redrawn after a cancel or when no row changed.
            if (!isCancelled() && changed)
            {
                if (activity.playlistView != null)
                {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED both adopt the manager's
     * current playlist with the stored modes, sync the service and redraw; LOADED also saves it
     * and restarts the blink for a paused track. NOT_LOADED falls back to expanding from
     * resources, and an ERROR_EXPANDING status stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garlevel.matrood.Audio456589.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the activity's playlist is replaced, because matches must compare
                // against the old playlist. A service with no playlist counts as "same", so it
                // adopts the new one.
                boolean samePlaylist = (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                // The new playlist takes the stored modes, not the ones it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio456589_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;

                    // syncServicePlaylist carries the service's current track index across, so
                    // replacing the playlist does not jump playback.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saving right after a load writes the playlist back through the manager.
                    savePlaylist();

                    // A service that had no playlist, or the one matching the old playlist, is
                    // given the new object as well.
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlayerState.Paused)
                        {
                            if (timeBlinker != null)
                                timeBlinker.start();
                        }
                    }
                }
            }
            else if ("com.garlevel.matrood.Audio456589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed or stale load is answered by rebuilding from the resource arrays.
                expandPlaylist();
            }
            else if ("com.garlevel.matrood.Audio456589.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean samePlaylist = (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio456589_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Same hand-over as for LOADED; the save was already requested in the EXPAND
                    // intent.
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // Runs whether or not a playlist arrived.
                stopRefreshAnimation();
            }
            else if ("com.garlevel.matrood.Audio456589.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.garlevel.matrood.Audio456589.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String playlistStatusString =
                    intent.getStringExtra("com.garlevel.matrood.PlaylistManager.extra.STATUS");

                if (playlistStatusString != null)
                {
                    // valueOf throws if the status extra is not a PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);

                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.garlevel.matrood.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.garlevel.matrood.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the audio service's broadcasts and ignores all of them unless the service is
     * playing this playlist. STATE_CHANGED switches the buttons, time and blink by state and then
     * redraws the rows; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the
     * title; ERROR shows the message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.garlevel.matrood.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.garlevel.matrood.extra.STATE");

                intent.getIntExtra("com.garlevel.matrood.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlayerState name; a missing or unknown one makes
                // valueOf throw.
                switch (AudioService.PlayerState.valueOf(state))
                {
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (timeBlinker != null)
                            timeBlinker.start();

                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // Stopping clears a real title but leaves the "no track" placeholder in
                        // place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        break;

                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTitle());

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        break;

                    default:
                        break;
                }

                // Rows are redrawn after any state change so their play and pause marks follow the
                // service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.garlevel.matrood.broadcast.POSITION_CHANGED".equals(action))
            {
                // Positions are applied only after the seek bar has been found by
                // updatePlaybackUi.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.garlevel.matrood.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    String currentTimeTxt = TimeFormatter.format(position);
                    setCurrentTimeText(currentTimeTxt);
                }
            }
            else if ("com.garlevel.matrood.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.garlevel.matrood.extra.NOW_PLAYING_TEXT");

                // Empty text shows the placeholder. Non-empty text arriving while the service is
                // stopped clears a real title instead of showing the text.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
                    {
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.garlevel.matrood.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.garlevel.matrood.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.garlevel.matrood.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Null and empty messages are ignored; otherwise the single toast gets the new text and is
     * shown again.
     */
    private void showToast(String message)
    {
        if (message == null)
            return;

        if (message.length() == 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Sets up the screen in this order: local broadcasts, controls, button listeners, list,
     * restored state, auto-play extra, then the playlist (loaded by the manager or built inline),
     * volume stream, ad, rotation and theme colours. Binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio456589_activity_title);

        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);

        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            musicControlsStub.setInflatedId(View.NO_ID);

            View controlsView = musicControlsStub.inflate();

            // When inflation gives no view, the stub is hidden.
            if (controlsView == null)
                musicControlsStub.setVisibility(View.GONE);
        }

        {
            // Each lookup tolerates a missing button, so a layout without one of them still works.
            if (playButton == null)
                playButton = (ImageButton)findViewById(R.id.play);
            if (playButton != null)
                playButton.setOnClickListener(this);

            if (pauseButton == null)
                pauseButton = (ImageButton)findViewById(R.id.pause);
            if (pauseButton != null)
                pauseButton.setOnClickListener(this);

            ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
            if (prevButton != null)
                prevButton.setOnClickListener(this);

            ImageButton nextButton = (ImageButton)findViewById(R.id.next);
            if (nextButton != null)
                nextButton.setOnClickListener(this);

            ImageButton shuffleButton =
                (ImageButton)findViewById(R.id.indicator_shuffle);

            if (shuffleButton != null)
                shuffleButton.setOnClickListener(this);

            ImageButton repeatButton =
                (ImageButton)findViewById(R.id.indicator_repeat);

            if (repeatButton != null)
                repeatButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // Changes in the adapter's contents do not change the list's own size.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appLabelResId == -1)
            appLabelResId = AppName.getLabelResId(this);

        boolean needBuildList = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // An open info dialog or an unfinished lookup forces a fresh playlist load below.
            needBuildList = showingTrackInfo;
            // The keys read here must match those written in onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem =
                savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null)
                needBuildList = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // The restored title is shown at once, before any service connection.
            if (statusText != null)
                setTrackTitle(statusText);

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Auto-play from track 0 is never armed at creation; only the "AutoPlayTrack" extra can
        // request a track.
        autoPlayPending = false;

        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Unless the manager is already loading, an expandable playlist is loaded, or rebuilt after
        // rotation or while track info is in progress (age 0). A fixed one is built inline right
        // away.
        if (!Audio456589_PlaylistManager.isLoading(this))
        {
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio456589_track_types,
                R.array.Audio456589_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // A maximum age of 0 forces a fresh expansion when the activity is recreated with
                // track info state, otherwise one day.
                loadPlaylist(!showingTrackInfo && !needBuildList ?
                    DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Fixed playlists are built inline from the four resource arrays with the stored
                // modes, and no manager round trip is needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.key = "Audio456589/playlist_875570_391844_456589";

                expander = expander.fromResources(Audio456589.this,
                    R.array.Audio456589_track_files,
                    R.array.Audio456589_track_titles,
                    R.array.Audio456589_track_descriptions,
                    R.array.Audio456589_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();

                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // A load already in progress keeps running; on first creation the expandable check
            // still decides whether the refresh action appears, while after recreation the
            // restored values stand.
            if (savedInstanceState == null)
            {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio456589_track_types,
                    R.array.Audio456589_track_files);

                needRefreshAction = playlistExpandable;
            }

            // A running expansion restarts the refresh animation; if the menu is not built yet,
            // refreshPending holds it.
            if (Audio456589_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout =
            (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.loadInto(this, adLayout);

        WindowManager windowManager =
            (WindowManager)getSystemService(WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // -1 means no toolbar swatch is known yet, so the colours come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: id 2 is the info dialog, whose content view is kept in trackInfoView for
     * onPrepareDialog; id 3 is an indeterminate progress dialog shown while a lookup runs. Closing
     * the info dialog by OK or cancel clears showingTrackInfo, so recreation does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the running lookup and discards
                        // the dialog, so no result opens the info dialog afterwards.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Shows one section of the info dialog: heading, rule line and text are all visible when the
     * value is non-empty and all GONE otherwise. Returns true only when the value is shown in an
     * existing text view. trackInfoView must already be inflated.
     */
    private boolean updateTrackInfoSection(int headingId, int lineId, int textId, String value)
    {
        View headingView = trackInfoView.findViewById(headingId);
        View lineView = trackInfoView.findViewById(lineId);
        TextView textView = (TextView)trackInfoView.findViewById(textId);

        boolean hasValue = (value != null && value.length() > 0);
        int visibility = hasValue ? View.VISIBLE : View.GONE;

        if (headingView != null)
            headingView.setVisibility(visibility);

        if (lineView != null)
            lineView.setVisibility(visibility);

        if (textView != null)
        {
            if (hasValue)
                textView.setText(value);

            textView.setVisibility(visibility);
        }

        return (hasValue && textView != null);
    }

    /**
     * For id 2 the dialog fields are filled from the trackInfo fields; for id 3 the lookup for
     * pendingTrackItem starts each time the progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Nothing is filled unless the dialog is meant to show and its view exists.
            if (!showingTrackInfo || trackInfoView == null)
                return;

            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

            if (titleText != null)
            {
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                    trackInfoTitle : getString(R.string.track_has_no_title));
            }

            updateTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text,
                trackInfoArtist);
            updateTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text,
                trackInfoAlbum);
            updateTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text,
                trackInfoYear);
            updateTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                trackInfoShoutcast);

            // The saved scroll offset is applied only when the description section is visible, and
            // the scroll is posted so it runs after the dialog has laid out its content.
            if (updateTrackInfoSection(R.id.description_heading, R.id.description_line,
                R.id.description_text, trackInfoDescription))
            {
                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null)
                {
                    scrollView.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem audioItem = pendingTrackItem;

            // With no pending item, the progress dialog removes itself in a post that runs after
            // this method returns.
            if (audioItem == null)
            {
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }

                return;
            }

            // Live streams are queried for Shoutcast stats only when the URI differs from
            // lastBadUrl. For the same URI the dialog opens at once with empty stats.
            if (audioItem.source.isLive())
            {
                if (differsFromLastBad(audioItem.url))
                {
                    // The item stays pending while the stream lookup runs, so a recreation in the
                    // meantime can restart it.
                    pendingTrackItem = audioItem;

                    MetadataTask shoutcastTask = new MetadataTask(new MetadataTask.MetadataListener()
                    {
                        @Override
                        public void onComplete(TrackData info)
                        {
                            showTrackInfo(audioItem, info);
                        }

                        @Override
                        public void onFailure(String summary, String details)
                        {
                            // The failing URL is remembered, so later requests for the stream
                            // show the item at once without stats.
                            lastBadUrl = audioItem.url;
                            showTrackInfo(audioItem, TrackData.empty());
                        }
                    });

                    trackInfoTask = shoutcastTask;
                    shoutcastTask.execute(new String[] { audioItem.url });

                    return;
                }

                showTrackInfo(audioItem, TrackData.empty());

                return;
            }

            pendingTrackItem = audioItem;

            // Shared completion callback of the asset and remote lookups. It clears the task
            // state, then on the main thread swaps the progress dialog for the info dialog, with
            // album, artist and year from the result when there is one.
            TrackInfoCallback metadataListener = new TrackInfoCallback()
            {
                @Override
                public void onTrackInfo(TrackInfo info)
                {
                    trackInfoTask = null;
                    pendingTrackItem = null;

                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                            fillTrackInfo(audioItem, TrackData.empty());

                            if (info != null)
                            {
                                trackInfoAlbum = info.album;
                                trackInfoArtist = info.artist;
                                trackInfoYear = info.year;
                            }

                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    });
                }
            };

            // Asset tracks are read through a file descriptor opened from the playlist's audio
            // folder. For example folder "a" and url "b.mp3" give "a/b.mp3". With no folder the
            // url is used alone.
            if (audioItem.isAsset())
            {
                // The task is stored before execute, so cancelling the progress dialog can reach
                // it.
                AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                trackInfoTask = assetTask;

                try
                {
                    String fileName = audioItem.url;
                    String folder = playlist.folder;
                    String assetPath = (folder != null && !"".equals(folder) ?
                        folder + "/" + fileName : fileName);

                    assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                }
                catch (IOException e)
                {
                    e.printStackTrace();

                    trackInfoTask = null;
                    pendingTrackItem = null;

                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                                fillTrackInfo(audioItem, TrackData.empty());
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                }

                return;
            }

            // Items that are neither live nor assets are looked up by URL.
            RemoteInfoTask urlTask = new RemoteInfoTask(metadataListener);
            trackInfoTask = urlTask;
            urlTask.execute(new String[] { audioItem.url });
        }
    }

    /**
     * Binds the audio service with a START intent unless a bind is bound or pending, starts and
     * binds the cache service, and registers the three receivers, each only when not already
     * registered. It ends with updatePlaybackUi, which shows the idle state until the connection
     * arrives.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent startIntent = new Intent("com.garlevel.matrood.audio.action.START",
                null, this, AudioService.class);

            startIntent.putExtra("com.garlevel.matrood.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound)
        {
            Intent cacheIntent = new Intent("com.garlevel.matrood.AudioCache.action.START",
                null, this, AudioCacheService.class);

            // Starting the cache service as well as binding it keeps it running after onStop
            // unbinds.
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
            // Set here too, so onStop lets a binding go that has not connected yet.
            cacheServiceBound = true;
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter audioServiceFilter = new IntentFilter(
                "com.garlevel.matrood.broadcast.STATE_CHANGED");

            audioServiceFilter.addAction(
                "com.garlevel.matrood.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.garlevel.matrood.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.garlevel.matrood.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.garlevel.matrood.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter setRingtoneFilter = new IntentFilter(
                "com.garlevel.matrood.SetRingtoneService.RINGTONE_SET");

            setRingtoneFilter.addAction("com.garlevel.matrood.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerFilter = new IntentFilter(
                "com.garlevel.matrood.Audio456589.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistManagerFilter.addAction(
                "com.garlevel.matrood.Audio456589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction(
                "com.garlevel.matrood.Audio456589.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction(
                "com.garlevel.matrood.Audio456589.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction(
                "com.garlevel.matrood.Audio456589.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }

        // On a first start audioService is still null, so this shows "no track" until
        // onServiceConnected refreshes the UI.
        updatePlaybackUi();
    }

    /**
     * Only expandable playlists are refreshed on return. The manager's last status decides:
     * EXPANDED expands again from resources, SAVED reloads the file with a one-day maximum age,
     * and any other status changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (!playlistExpandable)
            return;

        AdManager.resume();

        PlaylistStatus playlistStatus = Audio456589_PlaylistManager.readStatus(this);

        if (playlistStatus == PlaylistStatus.EXPANDED)
        {
            expandPlaylist();
        }
        else if (playlistStatus == PlaylistStatus.SAVED)
        {
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    /**
     * The base class calls this to set the layout, which must contain the music_controls stub and
     * the recycler view that onCreate looks up.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * This list screen is not a detail screen.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * An actionBarColor of -1 leaves the controls background as it is.
     */
    @Override
    protected void onToolbarSwatchReady(int actionBarColor, int titleTextColor)
    {
        if (actionBarColor != -1)
        {
            // Remembered in toolbarColor and applied as the background of the music controls.
            toolbarColor = actionBarColor;

            LinearLayout musicControlsLayout =
                (LinearLayout)findViewById(R.id.music_controls);

            if (musicControlsLayout != null)
                musicControlsLayout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(titleTextColor);
    }

    /**
     * A titleTextColor of -1 means the caller has no toolbar swatch, and the text colour of the toolbar
     * theme is used. If there is none, primaryColor keeps its current value. Secondary falls back
     * to primary when the theme gives no secondary colour.
     */
    private void applyThemeColors(int titleTextColor)
    {
        if (titleTextColor == -1)
        {
            // The toolbar theme attribute is resolved twice, once here for the text colour and
            // again below for the secondary colour.
            int toolbarBgTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (toolbarBgTheme != 0)
            {
                titleTextColor =
                    ThemeUtils.contrastColor(ThemeUtils.resolveStyle(this, toolbarBgTheme));

                primaryColor = titleTextColor;
            }
        } else {
            primaryColor = titleTextColor;
        }

        // Secondary starts as primary and is then replaced by a blend of the toolbar theme with
        // primary when that theme exists.
        secondaryColor = primaryColor;

        int toolbarFgTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (toolbarFgTheme != 0)
        {
            int fgColor =
                ThemeUtils.blendColor(ThemeUtils.resolveStyle(this, toolbarFgTheme), primaryColor);

            secondaryColor = fgColor;
        }

        // Transport buttons and time and title texts take primaryColor, shuffle and repeat take
        // secondaryColor; the indicator methods retint those two later according to the current
        // modes.
        ImageView playButtonImage = (ImageView)findViewById(R.id.play);

        if (playButtonImage != null)
            playButtonImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        playButtonImage = (ImageView)findViewById(R.id.pause);

        if (playButtonImage != null)
            playButtonImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        TextView statusTextView = (TextView)findViewById(R.id.track_title);

        if (statusTextView != null)
            statusTextView.setTextColor(this.primaryColor);

        TextView statusTimeTextView = (TextView)findViewById(R.id.time_current);

        if (statusTimeTextView != null)
            statusTimeTextView.setTextColor(this.primaryColor);

        playButtonImage = (ImageView)findViewById(R.id.prev);

        if (playButtonImage != null)
            playButtonImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        playButtonImage = (ImageView)findViewById(R.id.next);

        if (playButtonImage != null)
            playButtonImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleButtonImage =
            (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleButtonImage != null)
            shuffleButtonImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatButtonImage =
            (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatButtonImage != null)
            repeatButtonImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeTextView =
            (TextView)findViewById(R.id.time_total);

        if (totalTimeTextView != null)
            totalTimeTextView.setTextColor(this.primaryColor);
    }

    /**
     * Names of parent activities, read from R.array.activity_000_classes.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Decided by the static themeHelper for the "material" style.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isParentReachable(this, "material");
    }

    /**
     * Inflates the list menu. The share item is kept as an always-shown action with its icon, or
     * removed; the refresh item is kept only when needRefreshAction is set, and a refresh
     * requested earlier starts now that refreshItem exists. The superclass's three-argument
     * variant finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshPending)
                startRefreshAnimation();
        }
        else
        {
            // With the refresh item removed, refreshItem is set to null, so later animation calls
            // only record refreshPending.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Marks that the activity is going through a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the scroll row and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Loads the ad into the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout =
            (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.loadInto(this, adLayout);
    }

    /**
     * Undoes onStart in order: it saves an expandable playlist unless the manager is already
     * saving, cancels the cache sync, unbinds both services, unregisters the receivers, stops the
     * blink, drops the cached views and stops the refresh animation. audioService keeps its
     * reference here; only onDestroy clears it.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio456589_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind still pending; both flags are cleared so the next onStart
        // binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Started again by the service connection of the next onStart if the track is paused.
        if (timeBlinker != null)
            timeBlinker.stop();

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        // A null seekBar ends progressUpdater at its next run and makes updatePlaybackUi look the
        // bar up again.
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any metadata lookup and drops the pending item and the service reference before the
     * superclass tears down.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);

            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves what onCreate restores under the same keys. The dialog's scroll offset is read from
     * the live view only while the info dialog is showing; otherwise the last stored offset is
     * saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);

        savedInstanceState.putString("LastBad7Html", lastBadUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();

                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);

        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, and every caller shown passes one of the three types.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resourceId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;

                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;

                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;

                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resourceId);
    }

    /**
     * Brings the controls in line with the service. When the service is missing or on another
     * playlist, everything resets to the idle state with "no track". Otherwise the bar's maximum
     * is the track duration, the title is set if none is shown, the position and total are shown
     * (0:00 for -1), the progress loop starts during playback, and a new seek listener is
     * installed.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        if (audioService == null || !isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            String currentTimeTxt = "0:00";
            setCurrentTimeText(currentTimeTxt);

            String totalTimeTxt = "0:00";
            setTotalTimeText(totalTimeTxt);

            setTrackTitle(getString(R.string.no_track));

            stopTimeBlink();

            // Rows are redrawn so no row stays marked as playing.
            RecyclerView.Adapter adapter = playlistView.getAdapter();

            if (adapter != null)
                adapter.notifyDataSetChanged();

            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack())
        {
            int duration = audioService.getDuration();

            seekBar.setMax(duration);

            // The service title is written when the title view was dropped, nothing has been shown
            // yet, or only the placeholder is showing.
            if (titleView == null || statusText == null ||
                statusText.equals(getString(R.string.no_track)))
            {
                setTrackTitle(audioService.getTitle());
            }

            int currentPosition = audioService.getPosition();

            if (currentPosition != -1)
            {
                seekBar.setProgress(currentPosition);

                String currentTimeTxt = TimeFormatter.format(currentPosition);
                setCurrentTimeText(currentTimeTxt);
            }
            else
            {
                seekBar.setProgress(0);

                String currentTimeTxt = "0:00";
                setCurrentTimeText(currentTimeTxt);
            }

            duration = audioService.getDuration();

            if (duration != -1)
            {
                setTotalTimeText(TimeFormatter.format(duration));
            }
            else
            {
                String totalTimeTxt = "0:00";
                setTotalTimeText(totalTimeTxt);
            }

            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
        else
        {
            seekBar.setProgress(0);
        }

        // A user drag always updates the time label but seeks only when the service plays this
        // playlist; programmatic progress changes are ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (!fromUser)
                    return;

                if (audioService == null)
                    return;

                if (isPlayingCurrentPlaylist())
                    audioService.seekTo(progress);

                String currentTimeTxt = TimeFormatter.format(progress);
                setCurrentTimeText(currentTimeTxt);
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

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * A playing state counts only when the service is on this playlist; exactly one of play and
     * pause is then visible, with pause shown while playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (isPlaying)
        {
            if (!isPlayingCurrentPlaylist())
                isPlaying = false;
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Back is left entirely to the superclass.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
}
