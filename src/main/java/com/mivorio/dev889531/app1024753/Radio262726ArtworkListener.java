/*
 * Receives the outcome of a load for one captured item and routes it to its Radio262726; on
 * success the track info is shown for that item.
 */
package com.mivorio.dev889531.app1024753;

final class Radio262726ArtworkListener implements ArtworkLoader.LoadListener

{

    final AudioItem item;
    final Radio262726 radio;
    

@Override
public final void onLoaded(StreamMetadata metadata)
{
    radio.showTrackInfo(item, metadata);
}
@Override
public final void onError(String htmlResponse, int responseCode)
{
    switch (responseCode)
    {
    // The default label comes first but only takes codes not listed below it.
    default:
        break;
    // Only codes -1 and -3 keep the response body in lastBadHtml. Every other code is ignored.
    case -1:
    case -3: 
        radio.lastBadHtml = htmlResponse;
        break;
    }
}

Radio262726ArtworkListener(Radio262726 radio, AudioItem item)
{
    this.radio = radio;
    this.item = item;
}
}
