/*
 * Single-method interface whose cancel has the same signature as Future.cancel.
 */
package com.mivorio.dev889531.app1024753;

/**
 * A track-info lookup that the screen can cancel.
 */
public interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
