package com.garvivel.data.model

/**
 * Item ListChange. ChangeBuilder passes the added list first, then the removed list.
 */
class ItemDelta(
    timestamp: Long,
    settings: Settings,
    before: List<Application>?,
    after: List<Application>?
) : com.garvivel.data.model.ListChange<Application>(timestamp, settings, before, after)
