/*
 * Checks the Html112631 screen, a web view showing an asset page under the title About. Each test
 * gets a set-up activity, its web view and the WebViewClient taken from that view, so tapLink runs
 * the same handler a tapped link would. The tests cover the default and extra-named page, up
 * navigation, saved state, how links are routed (special schemes start intents, an MP3 goes to
 * DownloadManager, a web page stays in the view, failures show toasts, about:blank replays the
 * last link), the refresh and back keys, and denied geolocation.
 */
package com.garlevel.matrood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Html112631Test {

    /**
     * JUnit makes a new test instance for every test, so each test gets its own created, started
     * and resumed activity.
     */
    private final Html112631 activity = Robolectric.buildActivity(Html112631.class).setup().get();
    private final WebView webView = activity.findViewById(R.id.webView1);
    private final WebViewClient client = shadowOf(webView).getWebViewClient();

    /** What the web view does when a link of its page is tapped. */
    @SuppressWarnings("deprecation")
    private boolean tapLink(String url) {
        // True means the screen handled the link itself; false lets the web view load it.
        return client.shouldOverrideUrlLoading(webView, url);
    }

    /**
     * Takes the next started activity off the shadow's queue, so each call checks one intent.
     */
    private void assertStarted(String action, String data) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }

    @Test
    public void opensItsPageAndUpReturnsHome() {
        assertEquals("file:///android_asset/Html112631/index.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals("About", activity.getTitle().toString());

        // android.R.id.home is the action bar's up button.
        shadowOf(activity).clickMenuItem(android.R.id.home);

        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP brings back the home already in the task instead of stacking a new one.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void navigationPageExtraNamesThePageOpened() {
        // The extra is a path inside the screen's asset folder, here giving Html112631/help.html.
        Intent intent = new Intent().putExtra("com.garlevel.matrood.NAVIGATION_PAGE", "/help.html");
        ActivityController<Html112631> controller = Robolectric.buildActivity(Html112631.class, intent).setup();
        Html112631 other = controller.get();

        assertEquals("file:///android_asset/Html112631/help.html",
                shadowOf((WebView) other.findViewById(R.id.webView1)).getLastLoadedUrl());

        // a rotation keeps the views' state beside the page's
        Bundle state = new Bundle();
        // Saving must include the view hierarchy, which the activity's own state sits beside.
        controller.saveInstanceState(state);
        assertTrue(state.containsKey("android:viewHierarchyState"));
    }

    @Test
    public void eachSpecialLinkStartsItsIntent() {
        // Each row holds the tapped link, the expected action and the expected data; the tel row
        // shows the number stripped of slashes, spaces, brackets and dash, with + written as %2B,
        // giving tel:%2B15550100.
        String[][] links = {
                { "tel://+1 (555) 010-0", Intent.ACTION_DIAL, "tel:%2B15550100" },
                { "mailto:info@example.com", Intent.ACTION_VIEW, "mailto:info@example.com" },
                { "geo:0,0?q=Main+Street", Intent.ACTION_VIEW, "geo:0,0?q=Main+Street" },
                { "market://details?id=com.garlevel.matrood", Intent.ACTION_VIEW, "market://details?id=com.garlevel.matrood" },
                { "vnd.youtube:sample", Intent.ACTION_VIEW, "vnd.youtube:sample" },
                { "sms:+15550100", Intent.ACTION_SENDTO, "sms:+15550100" } };
        for (String[] link : links) {
            assertTrue(tapLink(link[0]));
            assertStarted(link[1], link[2]);
        }

        // The upper-case extension and the query string still make it a download, giving one
        // enqueued request.
        assertTrue(tapLink("https://www.example.com/files/Sample.MP3?x=1"));
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());

        // a web page loads in the web view itself
        assertFalse(tapLink("https://www.example.com/"));
        // Every intent started above was taken off the queue, so null shows the web page started
        // nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void linksNothingTakesShowTheirToasts() {
        // From here, links that nothing resolves fail instead of appearing to start.
        shadowOf(activity.getApplication()).checkActivities(true);

        tapLink("tel:5550100");
        assertEquals("No dialer is available", ShadowToast.getTextOfLatestToast());
        tapLink("geo:0,0");
        assertEquals("No app found to open the map location", ShadowToast.getTextOfLatestToast());
        tapLink("sms:5550100");
        assertEquals("No app found to open the link", ShadowToast.getTextOfLatestToast());
        // the system downloads take http and https links only
        tapLink("file:///sdcard/sample.mp3");
        // The toast names only the last path segment of the link.
        assertEquals("Failed to open sample.mp3", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blankPageReplaysTheLastSpecialLinkOrReloadsTheLastPage() {
        tapLink("mailto:info@example.com");
        // Clears the mailto intent from the queue, so the check below sees only the replay.
        shadowOf(activity).getNextStartedActivity();
        assertTrue(tapLink("about:blank"));
        assertStarted(Intent.ACTION_VIEW, "mailto:info@example.com");

        tapLink("https://www.example.com/news.html");
        assertTrue(tapLink("about:blank"));
        // Reloading the last page starts nothing; the URL goes to the web view again.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("https://www.example.com/news.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsBackGoesBackAndLocationIsDenied() {
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // With history available, back moves within the web view and the key counts as handled.
        shadowOf(webView).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // the screen keeps geolocation off, so a page's prompt is denied without asking
        boolean[] answer = new boolean[] { true };
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.example.com",
                new GeolocationPermissions.Callback() {
                    @Override
                    public void invoke(String origin, boolean allow, boolean retain) {
                        answer[0] = allow;
                    }
                });
        assertFalse(answer[0]);
    }
}
