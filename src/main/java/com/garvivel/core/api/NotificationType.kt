/*
 * SYNC is ordinal 0 and SERVICE_STATE 5; new kinds go at the end so existing subtypes keep their
 * meaning.
 */
package com.garvivel.core.api

/**
 * Notifications of the admin socket, sent as the subtype of a NOTIFICATION frame.
 */
enum class NotificationType {
    SYNC,
    CONSOLE_REOPEN,
    LICENSE_STATUS,

    /** notifications to a user's agent */
    APPLICATION_KILLED,
    PROXY_CONFIGURATION,
    SERVICE_STATE
}
