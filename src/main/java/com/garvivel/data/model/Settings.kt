/*
 * Holds one profile's settings: the profile and web filter objects plus identifier-keyed maps of
 * applications and phone numbers. The optional configure block runs once during construction
 * through a SettingsBuilder, and then every entry present is attached to this instance. A
 * ChangeBuilder from createChangeBuilder locks on this object and replaces the two maps wholesale.
 */
package com.garvivel.data.model

import com.garvivel.database.MemoryPreferences
import com.garvivel.database.Preferences
import com.garvivel.schedule.Clock
import java.util.concurrent.ConcurrentHashMap

class Settings(
    identifier: String,
    private val clock: Clock? = null,
    val observer: ProfileStore? = null,
    private val onEvents: ((events: List<TimedEntity>) -> Unit)? = null,
    configure: (SettingsBuilder.() -> Unit)? = null
) {
    constructor(identifier: String, configure: (SettingsBuilder.() -> Unit)?) : this(identifier, null, null, null, configure)

    /**
     * Uses the observer's metadata when it is present, and an in-memory store otherwise.
     */
    val cache: Preferences = observer?.metadata ?: MemoryPreferences()

    /**
     * The profile settings and the web filter receive this instance before configure runs.
     */
    var profile = ProfileSettings(identifier, this)
    var webFilter = WebFilter(identifier, this)
    var items = ConcurrentHashMap<String, Application>()
    var widgets = ConcurrentHashMap<String, PhoneNumber>()

    init {
        configure?.also { SettingsBuilder(this).it() }
        // Runs after configure so that entries defined by the builder are attached too.
        items.values.forEach { it.attach(this) }
        widgets.values.forEach { it.attach(this) }
    }

    /**
     * Derived from profile, so replacing profile changes the identifier.
     */
    val identifier: String get() = profile.identifier

    val timestamp: Long get() = clock?.now() ?: System.currentTimeMillis()

    fun dispatchEvents(events: List<TimedEntity>) {
        // Empty batches never reach the callback.
        if (events.isEmpty()) return
        onEvents?.invoke(events)
    }

    fun createChangeBuilder() = ChangeBuilder(this)

    fun findItem(identifier: String): Application? = items[identifier]
    fun listItems(): Collection<Application> = items.values
    fun findWidget(identifier: String): PhoneNumber? = widgets[identifier]
    fun listWidgets(): Collection<PhoneNumber> = widgets.values
    fun addWidget(widget: PhoneNumber) { widgets[widget.identifier] = widget }
    fun addItem(item: Application) { items[item.identifier] = item }
}
