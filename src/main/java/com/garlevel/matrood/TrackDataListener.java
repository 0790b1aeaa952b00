package com.garlevel.matrood;

final class TrackDataListener implements TrackDataFetcher.TrackListener {
    final Audio456589 owner;
    final AudioItem item;

    TrackDataListener(Audio456589 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackData(TrackData trackData) {
        owner.showTrackInfo(item, trackData);
    }

    @Override
    public final void onFailure(String url, int statusCode) {
        switch (statusCode) {
            // Only status codes -3 and -1 are acted on; both record the URL in the owner's
            // lastHtml, and other codes are ignored.
            case -3:
                owner.lastHtml = url;
                break;
            case -1:
                owner.lastHtml = url;
                break;
        }
    }
}
