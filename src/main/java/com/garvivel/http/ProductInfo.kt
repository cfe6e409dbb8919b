package com.garvivel.http

import com.garvivel.admin.sync.model.License
import com.garvivel.clock.Version

/**
 * Every property is open so subclasses can override it; pendingSession may be null.
 */
open class ProductInfo(
    open val product: String,
    open val version: Version,
    open val license: License,
    open val hasKids: Boolean,
    open val pendingSession: String?
)
