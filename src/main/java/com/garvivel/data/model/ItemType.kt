/*
 * Info has the lowest ordinal, so ItemKey.compareToKey sorts it first.
 */
package com.garvivel.data.model

/**
 * The kinds of object a profile's settings hold.
 */
enum class ItemType {
    Info,
    Web,
    Application,
    PhoneNumber
}
