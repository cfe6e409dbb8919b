/*
 * Holds the sync interval as a constant: five minutes, which converts to 300,000,000,000
 * nanoseconds.
 */
package com.garvivel.admin.handlers;

import java.util.concurrent.TimeUnit;

public final class SyncTimings {

    /**
     * The interval between syncs, in nanoseconds.
     */
    public static long getSyncIntervalNanos() {
        return syncIntervalNanos;
    }
    private static final long syncIntervalNanos = TimeUnit.MINUTES.toNanos(5);
}
