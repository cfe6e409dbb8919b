package com.garvivel.d.sync

import com.garvivel.data.model.ProfileSettings
import kotlin.jvm.internal.PropertyReference1Impl

/**
 * Reference declared as displayName with the getDisplayName signature; get casts the receiver to
 * ProfileSettings and returns its name property.
 */
internal object ProfileDisplayNameAccessor : PropertyReference1Impl(ProfileSettings::class.java, "displayName", "getDisplayName()Ljava/lang/String;", 0) {
    public override fun get(receiver: Any?): Any? {
        return (receiver as ProfileSettings).name
    }
}
