/*
 * Describes one upcoming or active restriction: the milliseconds remaining from the evaluation
 * time, the reason, and how much of that span is extra time. Instances order by remaining, so the
 * soonest restriction sorts first, and toString renders a short status line.
 */
package com.garvivel.kill

import java.util.concurrent.TimeUnit

class Restriction(
    @JvmField val remaining: Long,
    @JvmField val reason: KillReason,
    private var extra: Long,
    @Suppress("UNUSED_PARAMETER")
    until: Long,
    private var rangeDuration: Long?
) : Comparable<Restriction> {

    override fun toString(): String {
        return when (reason) {
            KillReason.Deny -> {
                "denied"
            }
            KillReason.Quota -> {
                when {
                    remaining <= 0 -> "quota expired"
                    // When the extra time is at least remaining, the whole countdown falls inside
                    // extra time, so the text reports the quota as spent but still covered.
                    extra >= remaining -> {
                        "quota expired but has extra ${TimeUnit.MILLISECONDS.toSeconds(remaining)}s"
                    }
                    else -> {
                        "quota expires in ${TimeUnit.MILLISECONDS.toSeconds(remaining)}s"
                    }
                }
            }
            KillReason.TimeRange -> {
                when {
                    // A non-positive remaining means the range is already in force; negating it
                    // gives how long ago it began.
                    remaining <= 0 -> {
                        "in deny range since : ${TimeUnit.MILLISECONDS.toSeconds(-1 * remaining)}s ( for ${rangeDuration?.let { (it / 1000).toInt() }}s )"
                    }
                    extra >= remaining -> {
                        "in deny range but has extra ${TimeUnit.MILLISECONDS.toSeconds(remaining)}s ( for ${rangeDuration?.let { (it / 1000).toInt() }}s )"
                    }
                    else -> {
                        "in deny range in ${TimeUnit.MILLISECONDS.toSeconds(remaining)}s ( for ${rangeDuration?.let { (it / 1000).toInt() }}s )"
                    }
                }
            }
        }
    }

    override fun compareTo(other: Restriction): Int {
        return remaining.compareTo(other.remaining)
    }
}
