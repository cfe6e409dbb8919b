/*
 * Writes straight through to the wrapped PhoneNumber's fields, storing null names and labels as
 * given, with no checks.
 */
package com.garvivel.data.model

/**
 * Sets the fields of a phone number as it is loaded.
 */
class WidgetBuilder(private val item: PhoneNumber) {

    fun setDisplayName(name: String?) {
        item.displayName = name
    }

    fun setBlocked(blocked: Boolean) {
        item.blocked = blocked
    }

    fun setLabel(label: String?) {
        item.label = label
    }
}
