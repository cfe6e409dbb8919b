/*
 * A two-constant enum with no behaviour or data of its own.
 */
package com.garvivel.admin.handlers

/**
 * What a connection to the admin socket is: the admin console, or the agent of an OS user.
 */
enum class ClientRole {
    ADMIN,
    AGENT
}
