/*
 * A singleton function that decodes a ProfileSpec from a body reader by delegating to the
 * toProfile extension.
 */
package com.garvivel.admin.handlers

import com.garvivel.core.api.Reader2 as BodyReader
import com.garvivel.admin.sync.model.toProfile
import com.garvivel.model2.LabeledItem as ProfileSpec

object ProfileSpecFunction : (BodyReader) -> ProfileSpec {
    override fun invoke(p1: BodyReader): ProfileSpec {
        return p1.toProfile()
    }
}
