package com.garvivel.app.profile;

import kotlin.time.Duration;

/**
 * A boolean value that has an expiration time.
 */
public final class ExpiringValue {
    private final boolean enabled;
    private final long deadline;

    private ExpiringValue(boolean enabled, long deadline) {
        this.enabled = enabled;
        // The deadline is fixed at construction on the monotonic nanoTime clock, so changes to the
        // wall clock do not move it.
        this.deadline = System.nanoTime() + Duration.getInWholeNanoseconds_impl(deadline);
    }

    public boolean isEnabled() { return enabled; }
    /** The [Duration] before the value expires. */
    public long getRemaining() {
        final long remaining = this.deadline - System.nanoTime();
        // Once the deadline has passed, the remaining time is clamped to zero and is never
        // negative.
        if (remaining > 0) { return Duration.Companion.nanoseconds_UwyO8pc(remaining); }
        else { return Duration.Companion.seconds_UwyO8pc(0); }
    }

    public ExpiringValue(boolean enabled, long duration, byte marker) { this(enabled, duration); }
}
