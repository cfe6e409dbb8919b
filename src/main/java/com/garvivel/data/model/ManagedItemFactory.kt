package com.garvivel.data.model

object ManagedItemFactory : EntityStore<Profile> {
    override fun load(identifier: String, settings: Settings): Profile? =
            settings.findItem(identifier)

    override fun save(orig: Profile): Profile = Profile(orig)

    override fun update(obj: Profile, props: Set<String>, settings: Settings) {
        // The observer gets the changed property names before the copy is added to settings.
        settings.observer?.updateApplicationColumns(obj, props)
        settings.addItem(obj)
    }
}
