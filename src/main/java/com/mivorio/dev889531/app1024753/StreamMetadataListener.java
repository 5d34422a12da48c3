/*
 * Passes artwork loader results for one item to the activity: metadata opens its track info, error
 * codes -3 and -1 record the page in lastBadPage.
 */
package com.mivorio.dev889531.app1024753;

final class StreamMetadataListener implements ArtworkLoader.LoadListener {
	
	final Radio262727 activity;
	final AudioItem item;
	
	StreamMetadataListener(Radio262727 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String page, int code) {
		switch (code) {
		case -3:
		case -1: activity.lastBadPage = page; break;
		default: return;
		}
	}

}
