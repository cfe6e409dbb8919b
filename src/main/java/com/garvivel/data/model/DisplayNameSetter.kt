/*
 * A reusable function object that assigns one fixed name to each PhoneNumber it is given.
 */
package com.garvivel.data.model

/**
 * Takes a non-null name, so it can never clear displayName.
 */
internal class DisplayNameSetter(private val displayName: String) : (PhoneNumber) -> Unit {
    override fun invoke(phoneNumber: PhoneNumber) {
        phoneNumber.displayName = displayName
    }
}
