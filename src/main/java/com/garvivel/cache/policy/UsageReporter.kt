/*
 * A one-callback contract, generic over the info type, which may arrive as null.
 */
package com.garvivel.cache.policy

/**
 * Hears how long an application ran: from [start] for [usedMillis] (epoch milliseconds).
 */
interface UsageReporter<T> {
    fun report(uid: String, start: Long, usedMillis: Long, info: T?)
}
