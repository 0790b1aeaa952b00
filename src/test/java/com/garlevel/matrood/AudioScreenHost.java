package com.garlevel.matrood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.Process;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs an audio screen as the host runs it: opened by its launch intent, its services bound and
 * started, every intent it starts handed to a service created once; servers on the loopback
 * address stand in for a stream's server and a podcast's host. The player knows the screen's
 * asset tracks as 90 s long and the sample radio as an hour long.
 */
abstract class AudioScreenHost<A extends AndromoActivity> extends ServiceHost {
    /**
     * The sample radio's address; setUpHost registers it with the player as 3,600,000 ms, an hour,
     * so a test never plays it to its end by accident.
     */
    static final String RADIO = "http://radio.example.com/live";

    final List<HttpServer> servers = new ArrayList<>();
    /**
     * Synchronized because the servers' handlers add paths on the HTTP server's threads while the
     * test reads the list on its own.
     */
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Holds back the second half of the slow path's audio until counted down, once, for every
     * server of the test.
     */
    final CountDownLatch slowRelease = new CountDownLatch(1);
    private final Class<A> screenClass;
    private final String[] assets;
    ActivityController<A> controller;
    A screen;
    ListView list;

    /** The screen, its playlist manager and its asset tracks, as paths under assets/. */
    AudioScreenHost(Class<A> screenClass, Class<? extends Service> playlistManager, String... assets) {
        super(Arrays.asList(AudioService.class, AudioCacheService.class, FileDownloader.class,
                AudioCacheLoader.class, AudioCacheSaver.class, AudioCacheUpdater.class, playlistManager,
                SetRingtoneService.class));
        this.screenClass = screenClass;
        this.assets = assets;
    }

    @Before
    public void setUpHost() throws IOException {
        // Every asset track is registered by its asset descriptor, as 90,000 ms with no
        // preparation delay; the player knows no other length for them.
        for (String asset : assets) {
            try (AssetFileDescriptor file = app.getAssets().openFd(asset)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new MediaInfo(90_000, 0));
            }
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RADIO), new MediaInfo(3_600_000, 0));
        // The screen binds the cache by this action and AudioService by its component; each bind
        // is answered with the binder of the one instance the host created, so the screen and the
        // test share that instance.
        Intent cache = new Intent("com.garlevel.matrood.AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                service(AudioCacheService.class).get().onBind(cache));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).get().onBind(new Intent()));
    }

    @After
    public void tearDownHost() {
        // Counted down before the servers stop, so a handler still waiting on the slow path sends
        // its rest and returns at once instead of holding its thread up to 10 s.
        slowRelease.countDown();
        endProcess("audio_cache.dat");
        for (HttpServer server : servers) {
            server.stop(0);
        }
        deleteDownloads();
    }

    AudioService player() {
        return (AudioService) service(AudioService.class).get();
    }

    AudioCacheService cache() {
        return (AudioCacheService) service(AudioCacheService.class).get();
    }

    /** Gives the asset track the artist, album and year tags that are not null. */
    void tagAsset(String asset, String... tags) throws IOException {
        // the host's retriever tells an asset by its place in the package, not by the descriptor it was opened with
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset at " + offset);
        // The tags go in this order: artist, album, year. Pass all three, null for one left unset;
        // fewer throw ArrayIndexOutOfBoundsException.
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_YEAR};
        try (AssetFileDescriptor file = app.getAssets().openFd(asset)) {
            // Built from descriptor, start offset and length, so the transform set above names
            // this source by its offset alone.
            DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            for (int i = 0; i < keys.length; i++) {
                if (tags[i] != null) {
                    ShadowMediaMetadataRetriever.addMetadata(source, keys[i], tags[i]);
                }
            }
        }
    }

    /** A track downloaded before: its file on disk, its path kept and marked downloaded. */
    void downloaded(String url) throws IOException {
        File file = new File(cache().cache.createFilePath(url));
        // The parent directory first, because createNewFile throws IOException when it is missing.
        file.getParentFile().mkdirs();
        file.createNewFile();
        // The cache needs both the path and the downloaded flag to count the track as downloaded.
        cache().cache.setPath(url, file.getPath());
        cache().setDownloaded(url, true);
    }

    Intent launch() {
        return new Intent().setClassName(app, screenClass.getName());
    }

    /** Opens the screen and waits for its list, and for the refresh spinner to stop if it has one. */
    void open(Intent intent) throws InterruptedException {
        // setup() runs create, start, resume and makes the window visible, so the screen binds its
        // services here.
        controller = Robolectric.buildActivity(screenClass, intent).setup();
        screen = controller.get();
        list = screen.findViewById(R.id.recycler);
        // An empty list never counts as loaded, so a screen with no tracks waits here until await
        // gives up.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
                && (refresh() == null || !refresh().isActionViewExpanded()));
    }

    /** Opens the screen and leaves it before its services connect: it keeps no binding, and binds again when back. */
    void leaveBeforeConnectingAndComeBack() {
        // Counted before, since bindings from earlier in the test stay in the count.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        controller = Robolectric.buildActivity(screenClass, launch()).create().start();
        controller.stop();
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
        controller.restart().start().resume();
        // Two new bindings on coming back, one for each of the services the screen binds.
        assertEquals(bound + 2, shadowOf(app).getBoundServiceConnections().size());
    }

    /** Leaves the screen while paused and comes back: the view stops blinking meanwhile, and blinks again once back. */
    void leaveAndComeBack(View blinking) {
        controller.pause().stop();
        int shown = blinking.getVisibility();
        idleFor(500);
        assertEquals(shown, blinking.getVisibility());
        controller.restart().start().resume();
        // Idled first so what the screen posts on resume has run before the first sample.
        shadowOf(Looper.getMainLooper()).idle();
        shown = blinking.getVisibility();
        idleFor(500);
        // Passes only if the view changes an odd number of times within 500 ms; two toggles in
        // that window would fail it.
        assertNotEquals(shown, blinking.getVisibility());
    }

    MenuItem refresh() {
        return shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
    }

    String server(String statusPage) throws IOException {
        return server(statusPage, "/slow.mp3");
    }

    /**
     * A server on the loopback address answering /7.html with the page and any other path with
     * audio; the slow path sends its second half only once slowRelease is counted down.
     */
    String server(String statusPage, String slowPath) throws IOException {
        HttpServer server = LoopbackServer.start();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            // The page as its platform-default bytes, or 50,000 zero bytes of audio; 25,000 go out
            // first.
            byte[] body = path.equals("/7.html") ? statusPage.getBytes() : new byte[50_000];
            exchange.getResponseHeaders().set("Content-Type", path.equals("/7.html") ? "text/html" : "audio/mpeg");
            // The full length is sent up front, so the client expects the rest while the slow path
            // holds it back.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                int half = body.length / 2;
                out.write(body, 0, half);
                out.flush();
                if (path.equals(slowPath)) {
                    // Bounded at 10 s, its result ignored: if nothing counts the latch down, the
                    // rest is sent after the timeout.
                    slowRelease.await(10, TimeUnit.SECONDS);
                }
                out.write(body, half, body.length - half);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        servers.add(server);
        return LoopbackServer.address(server);
    }

    /** The row of the track, scrolled into the list. */
    View row(int position) {
        list.setSelection(position);
        // Idled so the list lays the row out; the child index counts from the first visible row,
        // and a row not laid out gives null.
        idleFor(20);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every item of the adapter must be an AudioItem, or this throws ClassCastException.
            titles.add(((AudioItem) list.getAdapter().getItem(i)).title);
        }
        return titles;
    }

    String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Long-presses the row and picks the item of its context menu. */
    void longPress(int position, String item) {
        assertTrue(row(position).performLongClick());
        // The context menu is taken to be the latest dialog shown; items match by their toString.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (item.equals(menu.getListView().getAdapter().getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    /** Opens the menu of the row's button: its items' titles. */
    Menu rowMenu(int position) {
        row(position).findViewById(R.id.row_menu).performClick();
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    List<String> rowMenuTitles(int position) {
        List<String> titles = new ArrayList<>();
        Menu menu = rowMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /** Picks the item of the row's menu; the intents it starts reach their services at once. */
    void pickRowMenu(int position, String title) {
        Menu menu = rowMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
                // The listener is called directly and must report the item handled.
                assertTrue(shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i)));
                deliver();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no item " + title);
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        deliver();
        shadowOf(Looper.getMainLooper()).idle();
    }

    String sharedText() {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    int icon(int id) {
        return shadowOf(((ImageButton) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    String stored(String key) {
        return app.getSharedPreferences("com.garlevel.matrood.AudioActivity", 0).getString(key, null);
    }

    boolean checked(int menuId, int itemId) {
        // Rebuilt and idled first, so the checked state read is the screen's current one, not that
        // of the menu's last build.
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen).getOptionsMenu().findItem(menuId).getSubMenu().findItem(itemId).isChecked();
    }

    /** The track info dialog once it shows: the texts of the views, "-" for a hidden one. */
    List<String> trackInfo(int... ids) throws InterruptedException {
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            // The dialog's own views are read, not the screen's; a view not VISIBLE gives "-".
            texts.add(dialog.findViewById(id).getVisibility() == View.VISIBLE ? text(dialog.getWindow().getDecorView(), id) : "-");
        }
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Android prepares a managed dialog each time it shows; the host only when it creates it
        screen.removeDialog(2);
        return texts;
    }

    void allowWritingSettings(boolean allowed) {
        // Refused as MODE_ERRORED, allowed as MODE_ALLOWED, for this app's uid only.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }
}
