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
		outer.trackInfoTask = null;
		outer.pendingTrackItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
