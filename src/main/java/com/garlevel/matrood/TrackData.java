package com.garlevel.matrood;

/**
 * A live stream's stats, as its server's status page gives them.
 */
public class TrackData {

    /**
     * Its name is "", so a parsed page with an empty title is still a different instance from this
     * one.
     */
    private static final TrackData EMPTY = new TrackData("");

    /** 1 when the stream is on the air, 0 when it is not. */
    public int status;
    /**
     * Counts default to 0 until a page is parsed into them.
     */
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    private final String name;

    TrackData(String name) {
        this.name = name;
    }

    /** The shared instance that stands for no stats; it is compared by identity. */
    public static TrackData empty() {
        return EMPTY;
    }

    /** The title of the song on the air, or "" when the server names none. */
    public String getName() {
        return name;
    }
}
