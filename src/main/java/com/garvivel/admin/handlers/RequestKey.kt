/*
 * Map key whose data-class equality on type and action makes handler lookups work.
 */
package com.garvivel.admin.handlers

internal data class RequestKey<T : Enum<T>>(private val type: T, private val action: Int) {

    override fun toString(): String {
        return "Request(type=$type, action=$action)"
    }
}
