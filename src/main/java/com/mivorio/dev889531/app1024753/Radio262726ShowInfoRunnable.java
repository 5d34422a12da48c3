/*
 * Runnable that closes dialog 3 and opens dialog 2 for the captured item, after dropping the
 * activity's loaderTask and gettingTrackInfo references.
 */
package com.mivorio.dev889531.app1024753;

final class Radio262726ShowInfoRunnable implements Runnable
{

        final AudioItem item;
        final Radio262726 radio;

        @Override
        public final void run()
        {
            radio.removeDialog(3);
            // Dropping loaderTask leaves the activity with no lookup recorded as in flight.
            radio.loaderTask = null;
            // Unlike Radio262726TrackInfoListener, the pending item is cleared before the fields are filled.
            radio.gettingTrackInfo = null;
            radio.trackTitle = item.title;
            // Artist, album, year and shoutcast are always blank here, and only the item's own
            // title and description are shown.
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
            radio.trackShoutcast = "";
            radio.trackDescription = item.description;
            // Reset so the dialog opens scrolled to the top.
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }

        Radio262726ShowInfoRunnable(Radio262726 radio, AudioItem item)
        {
            this.radio = radio;
            this.item = item;
        }
}
