package com.garlevel.matrood;

/**
 * Fallback that shows track info with only the item's title and description when no info is
 * fetched.
 */
final class Audio449753$18 implements Runnable
{
  final Audio449753 audio;
  final AudioItem item;

  Audio449753$18(Audio449753 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Closes dialog 3 before showing dialog 2, as the info callback does.
    this.audio.removeDialog(3);
    this.audio.clearTrackInfo();
    this.audio.hideTrackInfoProgress();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.prepareTrackInfoDialog();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
