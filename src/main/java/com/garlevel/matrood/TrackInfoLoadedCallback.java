/*
 * Fills the owner's track-info fields from the item and the given TrackInfo, then replaces dialog
 * 3 with dialog 2.
 */
package com.garlevel.matrood;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio456589 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio456589 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfo();

        owner.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year set to empty
        // strings.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.prepareTrackInfoDialog();
        owner.showingTrackInfo = true;

        // Progress is hidden only after the fields are set and the dialog is prepared, just before
        // dialog 2 is shown.
        owner.hideTrackInfoProgress();
        owner.showDialog(2);
    }
}
