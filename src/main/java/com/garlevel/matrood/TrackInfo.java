package com.garlevel.matrood;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The artist, album and year tags of a track.
 */
public class TrackInfo {

    public String artist;
    public String album;
    public String year;

    /** Gives a retriever the track to read. */
    interface Source {
        void setTo(MediaMetadataRetriever retriever);
    }

    /**
     * The tags of the source that setSource gives a retriever, or null when the source can't be
     * read or has none of them.
     */
    static TrackInfo read(Source setSource) {
        // Released in the finally block whether the source was set, read or failed.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A source the retriever cannot open throws a RuntimeException here, which yields
            // null.
            setSource.setTo(retriever);
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // A track with any one of the three tags counts; the others stay null.
            return info.artist != null || info.album != null || info.year != null ? info : null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Declared to throw IOException on newer platform levels; the failure is ignored
                // since the result is already decided.
                retriever.release();
            } catch (IOException e) {
                // nothing is left to free
            }
        }
    }
}
