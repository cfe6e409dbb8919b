/*
 * Walks the hour bits run by run, turning each maximal block of set hours into a TimeRange in
 * minutes; for example, bits 8 to 11 set give TimeRange(480, 720). Removal is refused.
 */
package com.garvivel.kill

internal class TimeSlotIterator(private val slots: TimeSlots) : MutableIterator<TimeRange> {
    private var nextIndex: Int = slots.bits.nextSetBit(0)


    override fun hasNext(): Boolean {
        return nextIndex >= 0
    }

    override fun remove() {
        throw IllegalArgumentException("TimeSettings is read-only")
    }

    override fun next(): TimeRange {
        val start = nextIndex
        val end: Int = slots.bits.nextClearBit(nextIndex)
        assert(end > nextIndex)
        nextIndex = slots.bits.nextSetBit(end)
        return TimeRange(start * 60, end * 60)
    }
}
