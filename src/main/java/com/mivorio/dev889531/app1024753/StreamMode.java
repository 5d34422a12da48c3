/*
 * Enum with a single constant, STREAM, so a switch over it has only that case.
 */
package com.mivorio.dev889531.app1024753;

/**
 * How remote audio is played.
 */
public enum StreamMode
{
    STREAM
}
