package com.garlevel.matrood;

import android.net.Uri;

/**
 * The uri an intent is to carry for a link of the HTML screen.
 */
public final class UriConverter {

    /**
     * The uri itself: the callers' number carries no meaning that could be read, so nothing is
     * converted by it.
     */
    public static Uri convert(Uri uri, int code) {
        return uri;
    }

    /** The link for another app: intent filters match lower-case schemes only. */
    public static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
