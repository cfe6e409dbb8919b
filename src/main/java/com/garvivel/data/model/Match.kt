/*
 * Info and Web keys ignore the identifier and give the profile or the web filter; Application and
 * PhoneNumber keys are looked up by it.
 */
package com.garvivel.data.model

import java.util.Locale
import kotlin.reflect.KClass

/**
 * Finds the object of a profile's settings that a key names.
 */
object Match {
    /**
     * With [create], an application or phone number that the settings lack is given as a new
     * object, not attached to them, for the caller to add.
     */
    fun <T : DataObject> findMatch(settings: Settings, key: ItemKey, create: Boolean, type: KClass<T>): T? {
        val found: DataObject? = when (key.type) {
            ItemType.Info -> settings.profile
            ItemType.Web -> settings.webFilter
            ItemType.Application -> settings.findItem(key.identifier)
                ?: if (create) Application(key.identifier) else null
            ItemType.PhoneNumber -> settings.findWidget(key.identifier)
                ?: if (create) PhoneNumber(key.identifier, Locale.getDefault().country) else null
        }
        // isInstance filters first, so a missing object, or one of another class, gives null
        // rather than throwing; for example, asking for Application with a PhoneNumber key gives
        // null.
        return type.javaObjectType.takeIf { it.isInstance(found) }?.cast(found)
    }
}
