/*
 * Loads a stored profile into a SettingsBuilder by reading the profile row, then every application
 * row, then every phone number row, and pushing each into the builder. Cursor column indexes
 * follow the order of the FieldNames field lists, so reordering a list shifts every getX index for
 * that table. The profile row must match profileIdentifier, and anything but exactly one profile
 * row raises IOException before the other tables are read.
 */
package com.garvivel.data.model

import com.garvivel.database.Database
import com.garvivel.core.rules.app.ExtraTime
import com.garvivel.kill.TimeSettings
import com.garvivel.clock.CalendarDate
import java.io.IOException

class ProfileSyncAction(
    private val database: ProfileStore,
    private val profileIdentifier: String
) : (SettingsBuilder) -> Unit {

    override fun invoke(settings: SettingsBuilder) {
        val db: Database = database.database
        val count = db.queryEach("profile", FieldNames.getProfileFields()) {cursor ->
            val id = cursor.getString(0)
            // Case-insensitive match; a null id gives null, which is not 0, so a missing
            // identifier also throws.
            if (id?.compareTo(profileIdentifier, ignoreCase = true) != 0) {
                throw IOException("Corrupted database. identifier does not match")
            }
            settings.configureSecondary {
                name = cursor.getString(1)
                gender = database.genderFromCode(cursor.getNullableInt(2))
                birthDate = CalendarDate.parse(cursor.getString(3))
                locale = database.parseLocale(cursor.getString(4))
                timezone = database.parseTimeZone(cursor.getString(5))
            }
            settings.configurePrimary {
                val mode = cursor.getInt(6)
                // A stored value matching no ordinal, such as -1, falls back to Disabled rather
                // than failing the load.
                val filterMode = WebFilterMode.values().firstOrNull { it.ordinal == mode } ?: WebFilterMode.Disabled
                setFilterMode(filterMode)
                setDownloadBlocked(cursor.getBoolean(7))
            }
            true
        }
        // check if there is an error
        if (count != 1) {
            throw IOException("Corrupted database. Contains no profile or multiple entry")
        }

        db.queryEach("application", FieldNames.getTimeLimitFields()) { cursor ->
            val id = cursor.getString(0)!!
            settings.defineItem(id) {
                setDisplayName(cursor.getString(1))
                setBlocked(cursor.getBoolean(2))
                val ts: TimeSettings? = database.decodeTimeSettings(cursor.getBytes(3))
                setTimeSettings(ts)
                val et: ExtraTime? = database.decodeExtraTime(cursor.getBytes(4))
                setExtraTime(et)
            }
            true
        }

        db.queryEach("phonenumber", FieldNames.getDeviceFields()) { cursor ->
            val phone = cursor.getString(0)!!
            settings.defineWidget(phone) {
                setDisplayName(cursor.getString(1))
                setBlocked(cursor.getBoolean(2))
                setLabel(cursor.getString(3))
            }
            true
        }
    }
}
