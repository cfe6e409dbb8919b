/*
 * Function object that assigns its captured non-null label to each PhoneNumber it is invoked with.
 */
package com.garvivel.data.model

internal class LabelSetter(private val label: String) : Function1<PhoneNumber, Unit> {
    override fun invoke(w: PhoneNumber) {
        w.label = label
    }
}
