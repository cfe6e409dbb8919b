/*
 * Exposes PhoneNumber.label as a property reference whose name, "label", keys the label extra when
 * syncing phone numbers.
 */
package com.garvivel.d.sync

import com.garvivel.data.model.PhoneNumber
import kotlin.jvm.internal.PropertyReference1Impl

internal object LabelProperty : PropertyReference1Impl(PhoneNumber::class.java, "label", "getLabel()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as PhoneNumber).label
    }

}
