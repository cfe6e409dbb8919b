/*
 * MANAGEMENT is last, at ordinal 5; new types go after it so existing ordinals keep their meaning.
 */
package com.garvivel.core.api

/**
 * Request types of the admin socket. The ordinal is sent in the frame header, so the order is
 * part of the protocol.
 */
enum class MessageType {
    SESSION,
    SETUP,
    PROFILES,
    AUTH,
    NOTIFICATION,

    /** requests of a user's agent */
    MANAGEMENT
}
