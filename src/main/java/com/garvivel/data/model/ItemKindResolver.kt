/*
 * Classifies an Application by checking its identifier in order: Windows prefixes first, then the
 * macOS prefix, then service and category UIDs, with ANDROID as the fallback.
 */
package com.garvivel.data.model

import com.garvivel.clock.CategoryUids

internal class ItemKindResolver(private val item: Application) : () -> ItemKind {
    override fun invoke(): ItemKind {
        return when {
            item.identifier.run { startsWith("win32:") || startsWith("winpkg:") } -> ItemKind.WINDOWS
            else -> when {
                item.identifier.startsWith("osx:") -> ItemKind.MACOS
                ServiceUids.isServiceUid(item.identifier) -> ItemKind.SERVICE
                CategoryUids.isCategoryUid(item.identifier) -> ItemKind.CATEGORY
                else -> ItemKind.ANDROID
            }
        }
    }
}
