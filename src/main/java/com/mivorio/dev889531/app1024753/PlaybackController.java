/*
 * Lets callers check whether a player can seek before calling seek with milliseconds.
 */
package com.mivorio.dev889531.app1024753;

/**
 * The player that AudioService is currently driving.
 */
public interface PlaybackController {
    enum Capability { SEEK_TO }

    boolean supports(Capability c);

    void seek(int positionMs);
}
