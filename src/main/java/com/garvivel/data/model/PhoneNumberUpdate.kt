/*
 * Builds the change to one phone number. Each with-call stores, under the property's name in the
 * base class's propertyAccessors, a getter paired with a setter object that holds the new value,
 * and createChange wraps the result as a DeviceChange.
 */
package com.garvivel.data.model

/**
 * Edits a phone number of a profile's settings and gives the change it makes.
 */
class PhoneNumberUpdate(phone: PhoneNumber) : DataObjectChangeBuilder<PhoneNumber>(phone, ConfigAdapter) {

    fun withBlocked(blocked: Boolean): PhoneNumberUpdate {
        // The entry is keyed by name, so calling withBlocked twice keeps only the later value.
        propertyAccessors["blocked"] = PropertyAccessor(BlockedProperty::get, BlockedSetter(blocked))
        return this
    }

    fun withDisplayName(displayName: String): PhoneNumberUpdate {
        propertyAccessors["displayName"] = PropertyAccessor(DisplayNameProperty::get, DisplayNameSetter(displayName))
        return this
    }

    fun withLabel(label: String): PhoneNumberUpdate {
        propertyAccessors["label"] = PropertyAccessor(LabelProperty::get, LabelSetter(label))
        return this
    }

    override fun createChange(timestamp: Long, oldObject: PhoneNumber, newObject: PhoneNumber, changes: Set<String>): ObjectChange<PhoneNumber> =
        DeviceChange(timestamp, oldObject, newObject, changes)
}
