/*
 * Five constants with no data or parsing of their own.
 */
package com.garvivel.data.model

/**
 * The platform an application entry belongs to, read from its identifier.
 */
enum class ItemKind {
    WINDOWS,
    MACOS,
    SERVICE,
    CATEGORY,
    ANDROID
}
