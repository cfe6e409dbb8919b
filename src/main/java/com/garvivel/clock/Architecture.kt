/*
 * The constant names are lowercase, so the enum-naming inspection is suppressed.
 */
package com.garvivel.clock

@Suppress("EnumEntryName")
enum class Architecture {
    x86,
    x86_64
}
