/*
 * Starts the app through its launcher entry and checks the home screen: the entries it lists, the
 * banner's size and the screen each entry opens. tap finds an entry by its title, clicks it and
 * returns the activity that was started. The store-link tests control what resolves:
 * installViewerOf lets one link find an app, and the Amazon test sets the manufacturer, so the
 * link the home picks shows in the started intent's data.
 */
package com.garlevel.matrood;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private static final String PLAY_LINK = "market://details?id=com.garlevel.matrood";
    private static final String PLAY_WEB_LINK = "http://play.google.com/store/apps/details?id=com.garlevel.matrood";

    /**
     * Compares the title with each adapter item in turn; AssertionError when none matches.
     */
    private static Intent tap(Activity home, String title) {
        ListView list = home.findViewById(R.id.home_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i))) {
                // Clicks with no view, passing i as both position and row id.
                list.performItemClick(null, i, i);
                return shadowOf(home).getNextStartedActivity();
            }
        }
        throw new AssertionError("no entry " + title);
    }

    /** Lets only the app that views the link take it: any other link finds no app. */
    private static void installViewerOf(Activity activity, String link) {
        // With activity checking on, starting an intent that nothing resolves fails, as on a
        // device without the app.
        shadowOf(activity.getApplication()).checkActivities(true);
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new android.content.pm.ActivityInfo();
        viewer.activityInfo.packageName = "viewer";
        viewer.activityInfo.name = "viewer.View";
        // Only a VIEW intent carrying exactly this link resolves to the viewer.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), viewer);
    }

    @Test
    public void launcherStartsTheHomeWhichListsTheScreensAndOpensOne() throws Exception {
        Activity home = StartApp.startLauncherActivity();
        ListView list = home.findViewById(R.id.home_list);

        assertEquals(HomeActivity.class, home.getClass());
        // Four entries; the first two are the audio screens.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Audio Playlist", list.getAdapter().getItem(0));
        assertEquals("Audio Tracks", list.getAdapter().getItem(1));
        // the banner keeps its art's 2:1 at the height the home gives it
        View banner = home.findViewById(R.id.home_banner);
        // 80 high by 160 wide keeps the 2:1 ratio.
        assertEquals(80, banner.getHeight());
        assertEquals(160, banner.getWidth());
        Intent opened = tap(home, "About");
        assertEquals(Html112631.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void storeLinkOpensTheStoreAppWhenThereIsOne() throws Exception {
        Activity home = StartApp.startLauncherActivity();
        installViewerOf(home, PLAY_LINK);

        // A store app takes the market link, so the home sends that one.
        assertEquals(PLAY_LINK, tap(home, "Rate this app").getDataString());
    }

    @Test
    public void storeLinkFallsBackToTheWebPageWithoutAStoreApp() throws Exception {
        Activity home = StartApp.startLauncherActivity();
        installViewerOf(home, PLAY_WEB_LINK);

        // Only the web link resolves, so the home falls back to it.
        assertEquals(PLAY_WEB_LINK, tap(home, "Rate this app").getDataString());
    }

    @Test
    public void storeLinkOnAnAmazonDeviceOpensTheAmazonStore() throws Exception {
        // No viewer is installed here: the manufacturer alone selects the Amazon store link.
        ShadowBuild.setManufacturer("Amazon");
        Activity home = StartApp.startLauncherActivity();

        assertEquals("amzn://apps/android?p=com.garlevel.matrood", tap(home, "Rate this app").getDataString());
    }
}
