package com.mivorio.dev889531.app1024753;

final class Radio262726$16 implements InfoListener
{

        final AudioItem val$item;
        final Radio262726 this$0;

        @Override
        public final void onInfo(TrackInfo trackInfo)
        {
            // Dialog 3 is removed before dialog 2 is shown.
            this$0.removeDialog(3);
            Radio262726.clearTrackInfoViews(this$0);
            this$0.trackInfoTitle = val$item.title;
            // A null trackInfo clears artist, album and year so values from an earlier item are
            // not shown.
            if (trackInfo != null)
            {
               this$0.trackInfoArtist = trackInfo.artist;
               this$0.trackInfoAlbum = trackInfo.album;
               this$0.trackInfoYear = trackInfo.year;
            }
            else
            {
                this$0.trackInfoArtist = "";
                this$0.trackInfoAlbum = "";
                this$0.trackInfoYear = "";
            }
            // The shoutcast field is always cleared. Title and description always come from the
            // item.
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = val$item.description;
            Radio262726.updateTrackInfoDisplay(this$0);
            // This is set before the refresh and showDialog.
            this$0.showingTrackInfo = true;
            Radio262726.refreshTrackInfoDialog(this$0);
            this$0.showDialog(2);
        }

        Radio262726$16(Radio262726 radio, AudioItem item)
        {
            this$0 = radio;
            val$item = item;
        }
}
