package com.garvivel.admin.handlers

import com.garvivel.desktop.admin.BodyReader
import com.garvivel.desktop.admin.model.profileSpec
import com.garvivel.model.webservice.ProfileSpec

object ProfileSpecFunction : (BodyReader) -> ProfileSpec {
    override fun invoke(p1: BodyReader): ProfileSpec {
        // Parsing and field order are defined entirely by profileSpec.
        return profileSpec(p1)
    }
}
