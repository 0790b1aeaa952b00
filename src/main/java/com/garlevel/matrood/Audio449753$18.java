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
    Audio449753.access$5300(this.audio);
    Audio449753.access$5500(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio449753.access$5100(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
