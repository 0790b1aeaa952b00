/*
 * Callbacks for the track info of an audio screen; each keeps the screen and, all but one, the
 * item it acts for. Fetched track data goes straight to showTrackInfo. Tags read from a file, or
 * no tags at all, fill the screen's trackInfo fields, remove dialog 3 and show dialog 2. The error
 * runnable removes dialog 3 and shows a toast instead. A failed fetch may leave its URL in
 * lastBadUrl.
 */
package com.garlevel.matrood;

import android.widget.Toast;

/**
 * The audio screen of Audio456589 under the name that its own track info callbacks, nested here, are
 * written for.
 */
public class Audio449753 extends Audio456589 {
  /**
   * Passes a ready track on to the activity and records the URL of a failed fetch.
   */
  static final class TrackDataListener implements TrackDataFetcher.TrackListener
  {
    final Audio449753 audio;
    final AudioItem item;

    TrackDataListener(Audio449753 audio, AudioItem item)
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
    public final void onFailure(String url, int status)
    {
      // The UNREADABLE case falls through into the empty CANCELLED case, and any other status
      // matches no case, so the method ends without a change.
      switch (status)
      {
      // NOT_A_STATUS_PAGE and UNREADABLE keep the URL as lastBadUrl; CANCELLED does nothing.
      case TrackDataFetcher.NOT_A_STATUS_PAGE:
      case TrackDataFetcher.UNREADABLE:
        this.audio.lastBadUrl = url;
      case TrackDataFetcher.CANCELLED:
      }
    }
  }

  /**
   * Shows the tags that a track info task such as AssetInfoTask read for the item, as dialog 2.
   */
  static final class TrackInfoLoadedCallback implements TrackInfoCallback
  {
    final Audio449753 audio;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio449753 audio, AudioItem item)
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
      // A null info, which AssetInfoTask hands over when the asset cannot be read, still shows the
      // dialog: the title and description come from the item, and artist, album and year are
      // blank.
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
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      // The fields are all set before the dialog is prepared, and the dialog is prepared before
      // showDialog(2).
      this.audio.prepareTrackInfoDialog();
      this.audio.showingTrackInfo = true;
      this.audio.hideTrackInfoProgress();
      this.audio.showDialog(2);
    }
  }

  /**
   * Shows the dialog for an item without tags: the same result as a null info above, but with the
   * progress hidden before the fields are set.
   */
  static final class EmptyTrackInfoRunnable implements Runnable
  {
    final Audio449753 audio;
    final AudioItem item;

    EmptyTrackInfoRunnable(Audio449753 audio, AudioItem item)
    {
      this.audio = audio;
      this.item = item;
    }

    @Override
    public final void run()
    {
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

  static final class TrackInfoErrorRunnable implements Runnable
  {
    final Audio449753 audio;

    TrackInfoErrorRunnable(Audio449753 audio)
    {
      this.audio = audio;
    }

    @Override
    public final void run()
    {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
}
