/*
 * Passes the outcome of a stream-metadata load for one item to the Radio262729 screen. On success
 * it shows the track info with the loaded StreamMetadata; on failure it may record the failing
 * url.
 */
package com.mivorio.dev889531.app1024753;

final class Radio262729ArtworkListener implements ArtworkLoader.LoadListener {
  Radio262729ArtworkListener(Radio262729 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	final Radio262729 radio;
  final AudioItem item;

  @Override
  public final void onLoaded(StreamMetadata sm) {
    radio.showTrackInfo(item, sm);
  }

  @Override
  public final void onError(String url, int errorCode) {
    // Only error codes -3 and -1 record the url in lastBadHtml; all other codes are ignored.
    if ((errorCode == -3) || (errorCode == -1))
      radio.lastBadHtml = url;
  }
}
