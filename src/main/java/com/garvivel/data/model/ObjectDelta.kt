package com.garvivel.data.model

/**
 * Widget ChangeSet. ChangeBuilder passes the added list first, then the removed list.
 */
class ObjectDelta(
    timestamp: Long,
    settings: Settings,
    before: List<WidgetDefinition>?,
    after: List<WidgetDefinition>?
) : com.garvivel.data.model.ChangeSet<WidgetDefinition>(timestamp, settings, before, after)
