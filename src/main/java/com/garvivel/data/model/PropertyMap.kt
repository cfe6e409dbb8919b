/*
 * Wraps one change's values by name; a missing key and a stored null both read as null, and hasKey
 * tells the two apart.
 */
package com.garvivel.data.model

import com.garvivel.kill.TimeSettings

/**
 * The properties of one change read from the server, by name.
 */
class PropertyMap(private val properties: Map<String, Any?>) {
    fun hasKey(key: String): Boolean = properties.containsKey(key)

    operator fun get(key: String): Any? = properties[key]

    /**
     * The typed get has the same JVM signature as the operator get, so Java sees it as getAs; its
     * cast is unchecked, so a wrong T fails only where the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    @JvmName("getAs")
    fun <T> get(key: String): T? = properties[key] as T?

    fun size(): Int = properties.size

    /** the time settings built from the quotas and time ranges of the change */
    fun getTimeSettings(): TimeSettings? = properties["timeSettings"] as TimeSettings?
}
