/*
 * Forwards artwork-load results to the activity: a successful load shows the track info with its
 * metadata, and error codes -3 or -1 record the failing URL in lastBadHtml.
 */
package com.mivorio.dev889531.app1024753;

final class Radio262725ArtworkListener implements ArtworkLoader.LoadListener {
  final Radio262725 activity;
  final AudioItem item;

  Radio262725ArtworkListener(Radio262725 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(StreamMetadata metadata)
  {
    activity.showTrackInfo(item, metadata);
  }

  @Override
  public final void onError(String url, int code)
  {
    if (code == -3 || code == -1)
    {
      activity.lastBadHtml = url;
    }
  }
}
