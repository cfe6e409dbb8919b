/*
 * Because the ordinal is stored, new states may be added only at the end.
 */
package com.garvivel.app.cache

/**
 * Where an installed application stands with the web service: new (not sent yet), sent, or
 * removed (its removal not sent yet). Stored as the ordinal in installed_apps.status.
 */
enum class SyncState {
    New,
    OK,
    Removed
}
