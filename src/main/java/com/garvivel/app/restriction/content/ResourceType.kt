/*
 * Two constants with no data or behaviour attached.
 */
package com.garvivel.app.restriction.content

/**
 * The kinds of resource the proxy serves itself.
 */
enum class ResourceType {
    PAGE,
    IMAGE
}
