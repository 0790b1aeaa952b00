package com.garlevel.matrood;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at a URL in the background and hands them to the callback on the
 * main thread.
 */
public class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {

    public RemoteInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(final String... urls) {
        return TrackInfo.read(new TrackInfo.Source() {
            @Override
            public void setTo(MediaMetadataRetriever retriever) {
                // Only the first URL is read; the empty map adds no request headers.
                retriever.setDataSource(urls[0], new HashMap<String, String>());
            }
        });
    }
}
