/*
 * Runnable that ends a track-info lookup for one item by clearing the activity's infoTask and
 * pendingItem and then opening dialog 2.
 */
package com.mivorio.dev889531.app1024753;

/**
 * Opens the track info dialog with just the item's title and description. All other fields are empty.
 */
final class Radio262724ShowInfoRunnable implements java.lang.Runnable {
	final Radio262724 radio;
	final AudioItem item;

	Radio262724ShowInfoRunnable(Radio262724 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Reset so the dialog opens at the top rather than at a previous item's scroll offset.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
