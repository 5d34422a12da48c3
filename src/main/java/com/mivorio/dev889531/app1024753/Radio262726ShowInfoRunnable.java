package com.mivorio.dev889531.app1024753;

final class Radio262726ShowInfoRunnable implements Runnable
{

        final AudioItem val$item;
        final Radio262726 this$0;

        @Override
        public final void run()
        {
            this$0.removeDialog(3);
            this$0.loaderTask = null;
            // Unlike Radio262726TrackInfoListener, the pending item is cleared before the fields are filled.
            this$0.gettingTrackInfo = null;
            this$0.trackTitle = val$item.title;
            // Artist, album, year and shoutcast are always blank here, and only the item's own
            // title and description are shown.
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
            this$0.trackShoutcast = "";
            this$0.trackDescription = val$item.description;
            this$0.trackInfoScrollY = 0;
            this$0.showingTrackInfo = true;
            this$0.showDialog(2);
        }

        Radio262726ShowInfoRunnable(Radio262726 radio, AudioItem item)
        {
            this$0 = radio;
            val$item = item;
        }
}
