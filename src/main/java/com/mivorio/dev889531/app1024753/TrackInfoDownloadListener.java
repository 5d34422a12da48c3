/*
 * Receives artwork-loader results: a successful load passes the metadata to showTrackInfo, and an
 * error opens no dialog.
 */
package com.mivorio.dev889531.app1024753;

final class TrackInfoDownloadListener implements ArtworkLoader.LoadListener
{
    private final Radio262728 radio;
    private final AudioItem item;

    TrackInfoDownloadListener(final Radio262728 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(final StreamMetadata response)
    {
        // The item from construction is passed with the response, so the dialog describes this
        // item.
        this.radio.showTrackInfo(this.item, response);
    }

    @Override
    public final void onError(final String body, final int code)
    {
        // Only the bodies of error codes -3 and -1 are kept
        if ((code == -3) || (code == -1))
            this.radio.lastBadHtml = body;
    }
}
