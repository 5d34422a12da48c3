package com.mivorio.dev889531.app1024753;

final class ShowTrackInfoRunnable implements Runnable {

	final Radio262727 outer;
	final AudioItem item;

	ShowTrackInfoRunnable(Radio262727 $outer, AudioItem $item) {
		outer = $outer;
		item = $item;
	}

	/**
	 * Shows dialog 2 with only the item's title and description; the artist, album, year and
	 * Shoutcast fields are blanked.
	 */
	@Override
	public final void run() {
		outer.removeDialog(3);
		Radio262727.clearTrackInfo(outer);
		Radio262727.prepareTrackInfoDialog(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio262727.refreshTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
