/*
 * Callback interface through which track tags arrive as a TrackInfo.
 */
package com.mivorio.dev889531.app1024753;

/**
 * Receives the tags of a track on the main thread.
 */
public interface InfoListener {
    void onTrackInfo(TrackInfo info);
}
