package com.garvivel.data.model

/**
 * Adapts PhoneNumber nodes to the Settings widget map; nodes of any other type fail the cast.
 */
object ConfigAdapter : EntityStore<PhoneNumber> {
    override fun save(orig: PhoneNumber) = PhoneNumber(orig)
    override fun load(identifier: String, settings: Settings): PhoneNumber? = settings.findWidget(identifier)
    override fun update(obj: PhoneNumber, props: Set<String>, settings: Settings) {
        // The observer is notified before the widget is stored, so it still sees the previous
        // entry.
        settings.observer?.updatePhoneNumberColumns(obj, props)
        // This replaces any widget with the same identifier.
        settings.addWidget(obj)
    }
}
