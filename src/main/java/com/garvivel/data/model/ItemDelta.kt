package com.garvivel.data.model

/**
 * Item ChangeSet. ChangeBuilder passes the added list first, then the removed list.
 */
class ItemDelta(
    timestamp: Long,
    settings: Settings,
    before: List<ItemDefinition>?,
    after: List<ItemDefinition>?
) : com.garvivel.data.model.ChangeSet<ItemDefinition>(timestamp, settings, before, after)
