package com.garlevel.matrood;

/**
 * Fills the track info fields from the fetched info and shows dialog 2 after closing dialog 3.
 */
final class Audio449753$17 implements TrackInfoCallback
{
  final Audio449753 audio;
  final AudioItem item;

  Audio449753$17(Audio449753 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.audio.removeDialog(3);
    this.audio.clearTrackInfo();
    this.audio.trackInfoTitle = this.item.title;
    // With no info the fields are cleared rather than left over from an earlier track.
    if (info != null)
    {
      this.audio.trackInfoArtist = info.artist;
      this.audio.trackInfoAlbum = info.album;
      this.audio.trackInfoYear = info.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // Always cleared here; this callback gives no shoutcast value.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.prepareTrackInfoDialog();
    // Set before showDialog so the dialog is built as track info.
    this.audio.showingTrackInfo = true;
    this.audio.hideTrackInfoProgress();
    this.audio.showDialog(2);
  }
}
