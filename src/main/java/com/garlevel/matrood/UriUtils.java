package com.garlevel.matrood;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Rules for the links of the HTML screen: what is a file to download, what the web view loads
 * itself, and how a link is named in a message.
 */
public final class UriUtils {

    /** Files a web view cannot show: audio, video, archives, packages and documents. */
    private static final List<String> DOWNLOAD_EXTENSIONS = Arrays.asList("mp3", "m4a", "aac", "ogg",
            "wav", "flac", "mid", "mp4", "3gp", "avi", "mkv", "webm", "zip", "rar", "7z", "apk", "pdf",
            "doc", "docx", "xls", "xlsx", "ppt", "pptx", "epub");

    /**
     * A cut name keeps 39 characters plus the ellipsis, 40 in all.
     */
    private static final int MAX_DISPLAY_NAME = 40;

    /** A link to a file of one of the download types, by the extension of its last path segment. */
    public static boolean isDownloadable(Uri uri) {
        // Only the last segment is looked at, so a query or fragment never supplies the extension.
        String name = uri.getLastPathSegment();
        if (name == null) {
            return false;
        }
        int dot = name.lastIndexOf('.');
        // Only the text after the last dot counts: "Song.MP3" matches, "set.tar.gz" is checked as
        // "gz" and does not, and a name without a dot never does.
        return dot >= 0 && DOWNLOAD_EXTENSIONS.contains(name.substring(dot + 1).toLowerCase(Locale.US));
    }

    /** The file name of the link, or the whole link when it names no file. */
    public static String getDisplayName(Uri uri) {
        String name = uri.getLastPathSegment();
        // An empty last segment is treated like none, so the message never names an empty file.
        return name != null && name.length() > 0 ? name : uri.toString();
    }

    /** The name cut to fit a short message, ending in an ellipsis when cut. */
    public static String shortenDisplayName(String name) {
        return name.length() <= MAX_DISPLAY_NAME ? name : name.substring(0, MAX_DISPLAY_NAME - 1) + "\u2026";
    }

    /** The tel: uri with the number alone, without "//", spaces, dashes or brackets. */
    public static Uri getDialUri(Uri uri) {
        // fromParts encodes the number as an opaque part, so the result carries no "//" even when
        // the source did.
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }

    /** Pages of the app and of the web view itself, which stay in the web view when links go out. */
    public static boolean shouldLoadInWebView(Uri uri) {
        String scheme = uri.getScheme();
        // A relative link has no scheme and stays in the web view; every other scheme, http
        // included, goes out.
        return scheme == null || "file".equals(scheme) || "about".equals(scheme) || "data".equals(scheme)
                || "javascript".equals(scheme);
    }
}
