/*
 * Bundles per-weekday quotas and weekly hour slots, each with its own enabled flag, and derives
 * whether a policy is limited by slots, by quota, or not at all. Iterating yields the slot runs as
 * TimeRange values. DEFAULT has no slot hours set and all-zero quotas, so it reports unrestricted.
 */
package com.garvivel.kill

import com.google.common.base.Objects
import com.garvivel.schedule.Weekday
import com.garvivel.schedule.DayQuotas

class TimeSettings : Iterable<TimeRange> {

    val quotasEnabled: Boolean
    private val quotas: DayQuotas
    val slotsEnabled: Boolean
    val slots: TimeSlots

    /**
     * This constructor uses the shared TimeSlots.DEFAULT without copying, plus all-zero quotas.
     */
    constructor() {
        quotasEnabled = true
        slotsEnabled = true
        slots = TimeSlots.DEFAULT
        quotas = DayQuotas()
    }

    constructor(
        quotasEnabled: Boolean,
        quotas: DayQuotas,
        slotsEnabled: Boolean,
        slots: TimeSlots
    ) {
        this.quotasEnabled = quotasEnabled
        this.slotsEnabled = slotsEnabled
        // Both inputs are copied, so later changes to the caller's objects do not reach these
        // settings.
        this.slots = TimeSlots(slots)
        this.quotas = DayQuotas(quotas)
    }

    fun getQuota(day: Weekday): Int {
        return quotas.getQuota(day)
    }

    val isUnrestricted: Boolean
        get() = !isSlotsRestricted && !isQuotaExhausted

    /**
     * True when quotas are enabled and at least one weekday has a nonzero quota;
     * RestrictionChecker uses it to decide whether to compute a quota limit.
     */
    val isQuotaExhausted: Boolean
        get() = quotasEnabled && !quotas.isEmpty

    val isQuotasEmpty: Boolean
        get() = quotas.isEmpty

    /**
     * True when slots are enabled and at least one hour bit is set.
     */
    val isSlotsRestricted: Boolean
        get() = slotsEnabled && !slots.bits.isEmpty()

    val isSlotsEmpty: Boolean
        get() = slots.bits.isEmpty()

    override fun hashCode(): Int {
        return Objects.hashCode(slotsEnabled, quotasEnabled, quotas, slots)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is TimeSettings) {
            return false
        }
        if (slotsEnabled != other.slotsEnabled) {
            return false
        }
        if (quotasEnabled != other.quotasEnabled) {
            return false
        }
        return if (quotas != other.quotas) {
            false
        } else slots == other.slots
    }

    override fun toString(): String {
        val builder = StringBuilder("TimeSettings: \n")
        builder.append("quotas (").append(quotasEnabled).append(") : { ")
        for (d in Weekday.values()) {
            builder.append(quotas.getQuota(d)).append(", ")
        }
        builder.append("}\n")
        builder.append("ranges (").append(slotsEnabled).append(") : {\n")
        for (r in this) {
            builder.append(r).append("\n")
        }
        builder.append("}\n")
        return builder.toString()
    }

    override fun iterator(): MutableIterator<TimeRange> {
        return slots.iterator()
    }

    companion object {
        val DEFAULT = TimeSettings()
    }
}
