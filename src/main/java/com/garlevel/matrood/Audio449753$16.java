package com.garlevel.matrood;

/**
 * Passes a ready track on to the activity and records the body of a failed fetch.
 */
final class Audio449753$16 implements TrackDataFetcher.TrackListener
{
  final Audio449753 audio;
  final AudioItem item;

  Audio449753$16(Audio449753 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackData(TrackData data)
  {
    this.audio.showTrackInfo(this.item, data);
  }

  @Override
  public final void onFailure(String result, int requestStatus)
  {
    switch (requestStatus)
    {
    // Statuses -3 and -1 keep the result as lastHtml; -2 does nothing.
    case -3:
    case -1:
      this.audio.lastHtml = result;
    case -2:
    }
  }
}
