package com.garlevel.matrood;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset path (relative to the playlist's folder), a remote file URL or
 * a live stream URL, with the texts shown for it.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track, from the screen's track types: "stream" is a live stream, anything else a
     * file that plays to its end.
     */
    public enum Source {
        FILE, STREAM;

        public boolean isLive() {
            return this == STREAM;
        }

        static Source fromType(String type) {
            // Only the exact string "stream" gives STREAM; null or any other type gives FILE.
            return "stream".equals(type) ? STREAM : FILE;
        }
    }

    public final String url;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final Source source;

    public AudioItem(String url, String title, String description, Source source) {
        // Items built here have no artist, album or year; only the parcel constructor fills them.
        this(url, title, description, null, null, null, source);
    }

    private AudioItem(String url, String title, String description, String artist, String album,
                      String year, Source source) {
        // A null URL is kept as "", so url is never null and the string checks below need no null
        // test.
        this.url = url != null ? url : "";
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.source = source;
    }

    /** An item that is no track, so it matches none. */
    public static AudioItem createEmpty() {
        return new AudioItem("", "", "", Source.FILE);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Null on either side is no match, so two nulls are not the same track.
        return a != null && a.matchesTrack(b);
    }

    /** The same track: the same address and title. */
    public boolean matchesTrack(AudioItem other) {
        // Titles are compared null-safely: the same url with one null title is a different track.
        return other != null && url.equals(other.url)
                && (title == null ? other.title == null : title.equals(other.title));
    }

    /** A web address that can be shared or downloaded. */
    public boolean hasUrl() {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    /** A path in the app's assets, which has no scheme. */
    public boolean isAsset() {
        return url.length() > 0 && !url.contains(":");
    }

    public boolean isDownloadable() {
        return hasUrl();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // Written in the order createFromParcel reads, so the two must change together. source
        // goes by name and must not be null.
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), Source.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
