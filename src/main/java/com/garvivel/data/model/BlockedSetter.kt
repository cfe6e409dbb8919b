/*
 * Function object that writes its captured blocked flag onto each PhoneNumber it receives.
 */
package com.garvivel.data.model

internal class BlockedSetter(private val blocked: Boolean) : (PhoneNumber) -> Unit {
    override fun invoke(w: PhoneNumber) {
        w.blocked = blocked
    }
}
