/*
 * Handles the result of a track-info lookup for one AudioItem. It copies that result into the
 * Radio262726 screen's track fields, then removes dialog 3 and shows dialog 2. The constructor
 * captures the screen and the item. onTrackInfo clears the screen's loaderTask and
 * gettingTrackInfo references, which the screen shares with whatever started the lookup.
 */
package com.mivorio.dev889531.app1024753;

final class Radio262726TrackInfoListener implements InfoListener
{

        /**
         * The item's title and description are always shown; artist, album and year come only from
         * the callback.
         */
        final AudioItem item;
        final Radio262726 radio;

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // Dialog 3 is removed before dialog 2 is shown.
            radio.removeDialog(3);
            radio.loaderTask = null;
            radio.trackTitle = item.title;
            // A null trackInfo clears artist, album and year so values from an earlier item are
            // not shown.
            if (trackInfo != null)
            {
               radio.trackArtist = trackInfo.artist;
               radio.trackAlbum = trackInfo.album;
               radio.trackYear = trackInfo.year;
            }
            else
            {
                radio.trackArtist = "";
                radio.trackAlbum = "";
                radio.trackYear = "";
            }
            // The shoutcast field is always cleared. Title and description always come from the
            // item.
            radio.trackShoutcast = "";
            radio.trackDescription = item.description;
            // The scroll position goes back to 0 so the next item's details open at the top, not
            // where the previous item was left.
            radio.trackInfoScrollY = 0;
            // This is set before the pending item is cleared and showDialog.
            radio.showingTrackInfo = true;
            radio.gettingTrackInfo = null;
            radio.showDialog(2);
        }

        Radio262726TrackInfoListener(Radio262726 radio, AudioItem item)
        {
            this.radio = radio;
            this.item = item;
        }
}
