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
            // Only NOT_A_STATUS_PAGE and UNREADABLE are acted on; both record the URL in the owner's
            // lastBadUrl, and other codes are ignored.
            case TrackDataFetcher.NOT_A_STATUS_PAGE:
                owner.lastBadUrl = url;
                break;
            case TrackDataFetcher.UNREADABLE:
                owner.lastBadUrl = url;
                break;
        }
    }
}
