/*
 * When track info arrives, this closes dialog 3, clears the metadata task and pending track, and
 * fills the track-info fields. Title and description come from the item, while artist, album and
 * year come from the lookup. It then shows dialog 2 scrolled to the top.
 */
package com.mivorio.dev889531.app1024753;

final class TrackInfoReadyListener implements InfoListener
{
    private final Radio262728 radio;
    private final AudioItem item;

    TrackInfoReadyListener(final Radio262728 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        this.radio.removeDialog(3);

        this.radio.metadataTask = null;

        this.radio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with empty artist, album and year instead of
        // failing.
        if (trackInfo != null)
        {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared, since this path has no stream data.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;

        this.radio.trackInfoScrollY = 0;

        this.radio.showingTrackInfo = true;
        this.radio.pendingTrack = null;
        this.radio.showDialog(2);
    }
}
