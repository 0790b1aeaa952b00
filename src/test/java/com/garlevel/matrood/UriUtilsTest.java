package com.garlevel.matrood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UriUtilsTest {

    @Test
    public void filesAreDownloadedByTheirExtension() {
        assertTrue(UriUtils.isDownloadable(Uri.parse("https://example.com/a/Track.MP3?x=1")));
        assertTrue(UriUtils.isDownloadable(Uri.parse("http://example.com/manual.pdf")));
        assertFalse(UriUtils.isDownloadable(Uri.parse("https://example.com/page.html")));
        assertFalse(UriUtils.isDownloadable(Uri.parse("https://example.com/")));
        assertFalse(UriUtils.isDownloadable(Uri.parse("tel:555.mp3")));
        assertFalse(UriUtils.isDownloadable(Uri.parse("https://example.com/mp3")));
    }

    @Test
    public void namesAreTheFileOrTheLinkAndShortenedToFit() {
        assertEquals("Track.mp3", UriUtils.getDisplayName(Uri.parse("https://example.com/a/Track.mp3")));
        assertEquals("https://example.com/", UriUtils.getDisplayName(Uri.parse("https://example.com/")));

        String longName = "a-very-long-file-name-that-does-not-fit-a-toast.mp3";
        String shortened = UriUtils.shortenDisplayName(longName);
        assertEquals(40, shortened.length());
        assertEquals(longName.substring(0, 39) + "\u2026", shortened);
        assertEquals("short.mp3", UriUtils.shortenDisplayName("short.mp3"));
    }

    @Test
    public void dialUriKeepsTheNumberAlone() {
        assertEquals("+15550100", UriUtils.getDialUri(Uri.parse("tel://+1 (555) 010-0")).getSchemeSpecificPart());
        assertEquals("5550100,22#", UriUtils.getDialUri(Uri.parse("tel:555-0100,22%23")).getSchemeSpecificPart());
    }

    @Test
    public void onlyTheAppsOwnPagesStayInTheWebViewWhenLinksGoOut() {
        assertTrue(UriUtils.shouldLoadInWebView(Uri.parse("file:///android_asset/Html112631/index.html")));
        assertTrue(UriUtils.shouldLoadInWebView(Uri.parse("about:blank")));
        assertFalse(UriUtils.shouldLoadInWebView(Uri.parse("https://example.com/")));
    }
}
