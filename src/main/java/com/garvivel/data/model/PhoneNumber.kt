/*
 * A phone number entry whose country is fixed at construction, while its display name, label and
 * blocked flag stay mutable.
 */
package com.garvivel.data.model

/**
 * A phone number of the profile, the identifier being the number; [country] is the region its
 * digits are read in.
 */
class PhoneNumber : DataObject {

    val country: String

    /**
     * Property initializers run before this body, so the values that init sets are kept.
     */
    constructor(identifier: String, country: String, init: (WidgetBuilder.() -> Unit)? = null) : super(identifier) {
        this.country = country
        init?.invoke(WidgetBuilder(this))
    }

    internal constructor(orig: PhoneNumber) : super(orig.identifier) {
        country = orig.country
        displayName = orig.displayName
        label = orig.label
        blocked = orig.blocked
    }

    var displayName: String? = null
    var label: String? = null
    /**
     * Java sees the getter as isBlocked().
     */
    @get:JvmName("isBlocked")
    var blocked: Boolean = false
}
