package com.garlevel.matrood;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's stats from the status page of its server (SHOUTcast's /7.html, at the
 * root of the stream's host), whose body is "current listeners,status,peak listeners,max
 * listeners,unique listeners,bitrate,song title".
 */
public class TrackDataFetcher {

    /** The status page could not be read. */
    static final int UNREADABLE = -1;
    /** The lookup was cancelled. */
    static final int CANCELLED = -2;
    /** The page read is no status page. */
    static final int NOT_A_STATUS_PAGE = -3;
    /** More than a status page holds: a server may answer with the stream itself. */
    private static final int MAX_PAGE_BYTES = 8192;

    public interface TrackListener {
        void onTrackData(TrackData data);

        /** The stream's URL and why its stats were not read: one of the codes above. */
        void onFailure(String url, int status);
    }

    private final TrackListener listener;

    public TrackDataFetcher(TrackListener listener) {
        this.listener = listener;
    }

    /** Reads the stream's stats on the calling thread; interrupting the thread cancels. */
    public void fetch(String streamUrl) {
        String page = null;
        try {
            URLConnection connection = new URL(new URL(streamUrl), "/7.html").openConnection();
            // Each limit is 15 s: one for connecting and one for each read, so a page that
            // trickles in can take longer overall.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // The server sends its status page to browsers only; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A failed read leaves page null, which is reported as UNREADABLE below.
            try (InputStream in = connection.getInputStream()) {
                page = read(in);
            }
        } catch (IOException e) {
            // reported below
        }
        // Checked before the page itself, so a lookup interrupted after the page arrived still
        // reports CANCELLED, not the stats.
        if (Thread.currentThread().isInterrupted()) {
            listener.onFailure(streamUrl, CANCELLED);
        } else if (page == null) {
            listener.onFailure(streamUrl, UNREADABLE);
        } else {
            TrackData data = parse(page);
            if (data != null) {
                listener.onTrackData(data);
            } else {
                listener.onFailure(streamUrl, NOT_A_STATUS_PAGE);
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // The size is checked only after a chunk is written, so the kept text can pass the limit
        // by up to one 1024-byte buffer.
        for (int n = in.read(buffer); n >= 0 && out.size() < MAX_PAGE_BYTES; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        // Bytes are decoded as UTF-8 whatever charset the server names.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The stats of the page's body, or null when it holds none. */
    private static TrackData parse(String page) {
        // Tags are stripped first, and the limit of 7 keeps commas inside the song title:
        // "12,1,30,100,9,128,A, B" yields the title "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields, as on an HTML page with no commas, means this is no status
        // page.
        if (fields.length < 7) {
            return null;
        }
        // Any field that is not an integer rejects the whole page, so no partly filled stats are
        // reported.
        try {
            TrackData data = new TrackData(fields[6].trim());
            data.currentListeners = Integer.parseInt(fields[0].trim());
            data.status = Integer.parseInt(fields[1].trim());
            data.peakListeners = Integer.parseInt(fields[2].trim());
            data.maxListeners = Integer.parseInt(fields[3].trim());
            data.uniqueListeners = Integer.parseInt(fields[4].trim());
            data.bitrate = Integer.parseInt(fields[5].trim());
            return data;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
