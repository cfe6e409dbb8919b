/*
 * Keeps seven per-weekday quotas, all zero at first. The copy constructor duplicates the array,
 * and equality, hashing and isEmpty go by its contents. RestrictionChecker reads each value as
 * minutes.
 */
package com.garvivel.schedule

class DayQuotas {
    constructor() {
        quotas = IntArray(7)
    }

    constructor(copy: DayQuotas) {
        quotas = copy.quotas.copyOf()
    }

    private val quotas: IntArray
    override fun hashCode(): Int {
        return quotas.contentHashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is DayQuotas) {
            return false
        }
        return quotas.contentEquals(other.quotas)
    }

    val isEmpty: Boolean
        get() = quotas.all { it == 0 }


    /**
     * Indexed by Weekday ordinal, one slot per weekday.
     */
    fun getQuota(dof: Weekday): Int {
        return quotas[dof.ordinal]
    }

    fun setQuota(dof: Weekday, i: Int) {
        quotas[dof.ordinal] = i
    }
}
