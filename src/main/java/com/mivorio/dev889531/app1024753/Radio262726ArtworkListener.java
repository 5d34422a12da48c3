package com.mivorio.dev889531.app1024753;

final class Radio262726ArtworkListener implements ArtworkLoader.LoadListener

{

    final AudioItem val$item;
    final Radio262726 this$0;
    

@Override
public final void onLoaded(StreamMetadata metadata)
{
    this$0.showTrackInfo(val$item, metadata);
}
@Override
public final void onError(String htmlResponse, int responseCode)
{
    switch (responseCode)
    {
    default:
        break;
    // Only codes -1 and -3 keep the response body in lastBadHtml. Every other code is ignored.
    case -1:
    case -3: 
        this$0.lastBadHtml = htmlResponse;
        break;
    }
}

Radio262726ArtworkListener(Radio262726 radio, AudioItem item)
{
    this$0 = radio;
    val$item = item;
}
}
