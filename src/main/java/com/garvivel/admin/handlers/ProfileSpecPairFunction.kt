/*
 * Reads a required string and then a nullable string, in that order, into one Pair.
 */
package com.garvivel.admin.handlers

import com.garvivel.core.api.Reader2 as BodyReader

object ProfileSpecPairFunction : (BodyReader) -> Pair<String, String?> {
    override fun invoke(p1: BodyReader): Pair<String, String?> {
        return Pair(p1.readString(), p1.readNullableString())
    }
}
