package com.garlevel.matrood;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

/**
 * Sends links out to other apps: the browser, the messaging app, the system downloads and the
 * app stores.
 */
public final class ExternalIntentHelper {

    /** The app's alternate store, the address its store links are appended to; "" for none. */
    static final String ALTERNATE_STORE_URL = "";

    /** Opens the link in a browser; throws ActivityNotFoundException when there is none. */
    public static void openInBrowser(Context context, String url) {
        // Call with an activity context, because the intent carries no FLAG_ACTIVITY_NEW_TASK.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** The intent that writes a message to an sms: or smsto: address; other links are viewed. */
    public static Intent createIntentForScheme(Uri uri, String scheme) {
        // The scheme is compared as given and is case-sensitive, so "SMS" is viewed rather than
        // written to.
        boolean message = "sms".equals(scheme) || "smsto".equals(scheme);
        return new Intent(message ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /**
     * Hands the file to the system downloads, saved under Downloads with a notification.
     * Returns false when it can't take it (not an http or https link, no download service).
     */
    public static boolean downloadFile(Context context, Uri uri) {
        // getSystemService can give null. The resulting NullPointerException is caught below as a
        // RuntimeException and reported as false.
        DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        try {
            // The Request constructor throws IllegalArgumentException for a scheme other than http
            // or https. A destination folder that can't be made throws IllegalStateException. Both
            // end in false.
            DownloadManager.Request request = new DownloadManager.Request(uri)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, UriUtils.getDisplayName(uri));
            downloads.enqueue(request);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static boolean isAmazonDevice() {
        // Build.MANUFACTURER is compared ignoring case.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The Amazon store's app path ("android?p=" and the package) of a "details?id=" store link,
     * "" for any other link.
     */
    public static String getAmazonAppId(String subLink) {
        String id = subLink.startsWith("details?") ? Uri.parse("market://" + subLink).getQueryParameter("id") : null;
        // An empty or missing id gives "", the same as a link of another kind.
        return id != null && id.length() > 0 ? "android?p=" + id : "";
    }

    /** Opens the link, or the fallback when no app takes the link, or tells that none takes either. */
    public static void openLinkWithFallback(Context context, String link, String fallback) {
        // Only ActivityNotFoundException leads to the fallback. Any other failure is thrown on to
        // the caller.
        try {
            openInBrowser(context, link);
        } catch (ActivityNotFoundException e) {
            try {
                openInBrowser(context, fallback);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static boolean usesAlternateStore() {
        // True only when an alternate store address is set.
        return ALTERNATE_STORE_URL.length() > 0;
    }

    /** The alternate store's address of the store link. */
    public static String getAlternateStoreUrl(Context context, String subLink) {
        // The link is appended as it is, with no separator or encoding added.
        return ALTERNATE_STORE_URL + subLink;
    }
}
