package com.garvivel.data.model

/**
 * Widget ListChange. ChangeBuilder passes the added list first, then the removed list.
 */
class ObjectDelta(
    timestamp: Long,
    settings: Settings,
    before: List<PhoneNumber>?,
    after: List<PhoneNumber>?
) : com.garvivel.data.model.ListChange<PhoneNumber>(timestamp, settings, before, after)
