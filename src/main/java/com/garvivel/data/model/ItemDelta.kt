package com.garvivel.data.model

/**
 * Item ListChange. ChangeBuilder passes the added list first, then the removed list.
 */
class ItemDelta(
    timestamp: Long,
    settings: Settings,
    before: List<Profile>?,
    after: List<Profile>?
) : com.garvivel.data.model.ListChange<Profile>(timestamp, settings, before, after)
