/*
 * ArtworkLoader calls this back with its result; successful metadata goes to the Radio262724
 * together with the captured item, so the result stays tied to that item whichever track is
 * current when it arrives.
 */
package com.mivorio.dev889531.app1024753;

/**
 * Applies loaded stream metadata to the one item captured at creation.
 */
final class Radio262724ArtworkListener 
	implements com.mivorio.dev889531.app1024753.ArtworkLoader.LoadListener {
	final Radio262724 radio;
	final AudioItem item;

	Radio262724ArtworkListener(Radio262724 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamMetadata metadata) {
		radio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String source, int error) {
		switch (error) {
		// Only codes -3 and -1 record the source as failed. All other codes are ignored.
		case -3:
		case -1:
			radio.lastBadHtml = source;
			return;
		default:
			{
				return;
			}
		}
	}

}
