package com.mivorio.dev889531.app1024753;

final class Radio262726TrackInfoListener implements InfoListener
{

        final AudioItem val$item;
        final Radio262726 this$0;

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // Dialog 3 is removed before dialog 2 is shown.
            this$0.removeDialog(3);
            this$0.loaderTask = null;
            this$0.trackTitle = val$item.title;
            // A null trackInfo clears artist, album and year so values from an earlier item are
            // not shown.
            if (trackInfo != null)
            {
               this$0.trackArtist = trackInfo.artist;
               this$0.trackAlbum = trackInfo.album;
               this$0.trackYear = trackInfo.year;
            }
            else
            {
                this$0.trackArtist = "";
                this$0.trackAlbum = "";
                this$0.trackYear = "";
            }
            // The shoutcast field is always cleared. Title and description always come from the
            // item.
            this$0.trackShoutcast = "";
            this$0.trackDescription = val$item.description;
            this$0.trackInfoScrollY = 0;
            // This is set before the pending item is cleared and showDialog.
            this$0.showingTrackInfo = true;
            this$0.gettingTrackInfo = null;
            this$0.showDialog(2);
        }

        Radio262726TrackInfoListener(Radio262726 radio, AudioItem item)
        {
            this$0 = radio;
            val$item = item;
        }
}
