/*
 * A body callback that writes the enabled flag, then the remaining time as a long; remaining is
 * read when invoke runs, not when the notifier is built.
 */
package com.garvivel.b.c.notify

import com.garvivel.core.api.Writer2
import com.garvivel.app.profile.ExpiringValue
import kotlin.time.DurationUnit

class ServiceStateNotifier internal constructor(private val value: ExpiringValue) : (Writer2) -> Unit {
    override fun invoke(writer2: Writer2) {
        // Remaining time is written as whole milliseconds, e.g. 1.5 s becomes 1500.
        writer2
            .writeBoolean(value.isEnabled)
            .writeLong(value.remaining.toLong(DurationUnit.MILLISECONDS))
    }
}
