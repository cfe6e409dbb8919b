package com.garvivel.app.cache

internal class AppEntry(status: SyncState, date: Long, val name: String, background: Int) {
    /**
     * Get the sync status of the entry
     */
    var status: SyncState = status
        private set

    /**
     * Get the date associated with the sync status
     * @see status
     */
    var date: Long = date
        private set

    /**
     * Update the state of this entry
     * @param status the new sync status
     * @param now the current date associated with this change
     */
    fun update(status: SyncState, now: Long) {
        // Status and date only change together, so date always tells when the current status was
        // set.
        this.status = status
        this.date = now
    }
}
