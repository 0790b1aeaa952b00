package com.garlevel.matrood;

/**
 * Reads a live stream's stats in the background with a TrackDataFetcher, and tells the listener
 * on the main thread.
 */
public class MetadataTask extends TrackInfoTask<String, TrackData> implements TrackDataFetcher.TrackListener {

    public interface MetadataListener {
        void onComplete(TrackData data);

        /** What went wrong, and the stream's URL. */
        void onFailure(String summary, String details);
    }

    private final MetadataListener listener;
    private TrackData data;
    private String failedUrl;
    private int failure;

    public MetadataTask(MetadataListener listener) {
        super(null);
        this.listener = listener;
    }

    @Override
    protected TrackData doInBackground(String... urls) {
        // data is read right after fetch() returns, so only callbacks made before then count.
        new TrackDataFetcher(this).fetch(urls[0]);
        return data;
    }

    @Override
    public void onTrackData(TrackData data) {
        this.data = data;
    }

    @Override
    public void onFailure(String url, int status) {
        failedUrl = url;
        failure = status;
    }

    @Override
    protected void onPostExecute(TrackData result) {
        // A null result counts as failure even when onFailure was never called. failedUrl is then
        // null.
        if (result != null) {
            listener.onComplete(result);
        } else {
            // Only NOT_A_STATUS_PAGE gets its own message, and every other status gives the
            // general one.
            listener.onFailure(failure == TrackDataFetcher.NOT_A_STATUS_PAGE ? "Not a stream status page"
                    : "The stream's status page could not be read", failedUrl);
        }
    }
}
