/*
 * Hands out increasing ints starting at 1000; the atomic counter keeps values distinct across
 * threads within one process.
 */
package com.mivorio.dev889531.app1024753;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that are unique within the process.
 */
public final class IdFactory
{
    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private IdFactory()
    {
    }

    public static int nextId()
    {
        return NEXT.getAndIncrement();
    }
}
