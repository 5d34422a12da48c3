package com.mivorio.dev889531.app1024753;

final class Radio262726$17 implements Runnable
{

        final AudioItem val$item;
        final Radio262726 this$0;

        @Override
        public final void run()
        {
            this$0.removeDialog(3);
            Radio262726.clearTrackInfoViews(this$0);
            // Unlike $16, the dialog is refreshed before the fields are filled.
            Radio262726.refreshTrackInfoDialog(this$0);
            this$0.trackInfoTitle = val$item.title;
            // Artist, album, year and shoutcast are always blank here, and only the item's own
            // title and description are shown.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = val$item.description;
            Radio262726.updateTrackInfoDisplay(this$0);
            this$0.showingTrackInfo = true;
            this$0.showDialog(2);
        }

        Radio262726$17(Radio262726 radio, AudioItem item)
        {
            this$0 = radio;
            val$item = item;
        }
}
