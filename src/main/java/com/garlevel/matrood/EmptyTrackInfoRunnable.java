/*
 * Fills the owner's track-info fields from the audio item alone, leaving artist, album, year and
 * shoutcast empty. It then removes dialog 3 and shows dialog 2.
 */
package com.garlevel.matrood;

final class EmptyTrackInfoRunnable implements Runnable {
    final Audio456589 owner;
    final AudioItem item;

    EmptyTrackInfoRunnable(Audio456589 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.hideTrackInfoProgress();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Prepares the dialog from the fields set above, before showingTrackInfo is set and dialog
        // 2 is shown.
        owner.prepareTrackInfoDialog();
        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
