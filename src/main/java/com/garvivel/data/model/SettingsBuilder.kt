/*
 * Lets the configure block of Settings edit the web filter and profile and define applications and
 * phone numbers.
 */
package com.garvivel.data.model

import java.util.Locale

class SettingsBuilder(private val settings: Settings) {
    /**
     * Each editor is created on first use and reused by later configure calls.
     */
    private val lazyPrimary by lazy { WebFilterEditor(settings.webFilter) }
    private val lazySecondary by lazy { ProfileSetter(settings.profile) }

    fun configurePrimary(init: WebFilterEditor.() -> Unit) {
        lazyPrimary.init()
    }

    fun configureSecondary(init: ProfileSetter.() -> Unit) {
        lazySecondary.init()
    }

    fun defineItem(identifier: String, init: ApplicationUpdater.() -> Unit) {
        settings.items[identifier] = Application(identifier, init)
    }

    fun defineWidget(identifier: String, init: WidgetBuilder.() -> Unit) {
        // Phone numbers get the default locale's country, and defining an identifier again
        // replaces the earlier entry.
        val country = Locale.getDefault().country
        settings.widgets[identifier] = PhoneNumber(identifier, country, init)
    }
}
