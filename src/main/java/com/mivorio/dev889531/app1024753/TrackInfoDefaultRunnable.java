/*
 * Fills the track-info fields with only the item's own title and description, clears artist,
 * album, year and the Shoutcast field, closes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev889531.app1024753;

final class TrackInfoDefaultRunnable implements Runnable
{
    private final Radio262728 radio;
    private final AudioItem item;

    TrackInfoDefaultRunnable(final Radio262728 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);

        this.radio.metadataTask = null;

        this.radio.pendingTrack = null;

        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;

        // The scroll position is reset so the new text starts at the top.
        this.radio.trackInfoScrollY = 0;

        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
