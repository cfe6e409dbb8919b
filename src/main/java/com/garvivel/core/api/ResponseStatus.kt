/*
 * Ordinals run from OK at 0 to NETWORK_ERROR at 6; new statuses go at the end so existing codes
 * keep their meaning.
 */
package com.garvivel.core.api

/**
 * Reply statuses of the admin socket. The ordinal is sent in the frame header, and OK must stay
 * first: a reply without a status carries 0.
 */
enum class ResponseStatus {
    OK,
    INVALID_PARAMETER,
    SESSION_ALREADY_EXIST,
    INTERNAL_ERROR,
    NOT_SUPPORTED,
    WEB_SERVICE_ERROR,
    NETWORK_ERROR
}
