/*
 * Names three causes for stopping an application: a deny rule, a quota, a time range.
 */
package com.garvivel.kill

/**
 * Why an application may not run. The ordinal is sent to the user's agent.
 */
enum class KillReason {
    Deny,
    Quota,
    TimeRange
}
