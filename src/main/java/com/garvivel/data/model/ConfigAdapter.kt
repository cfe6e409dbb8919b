package com.garvivel.data.model

/**
 * Adapts WidgetDefinition nodes to the Settings widget map; nodes of any other type fail the cast.
 */
object ConfigAdapter : Adapter<WidgetDefinition> {
    override fun wrap(orig: Node) = WidgetDefinition(orig as WidgetDefinition)
    override fun load(identifier: String, settings: Settings): Node? = settings.findWidget(identifier)
    override fun apply(obj: Node, props: Set<String>, settings: Settings) {
        obj as WidgetDefinition
        // The observer is notified before the widget is stored, so it still sees the previous
        // entry.
        settings.observer?.onWidgetChanged(obj, props)
        // This replaces any widget with the same identifier.
        settings.addWidget(obj)
    }
}
