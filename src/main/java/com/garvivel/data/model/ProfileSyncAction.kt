package com.garvivel.data.model

import com.garvivel.core.db.LocalDatabase
import com.garvivel.core.rules.app.ExtraTime
import com.garvivel.kill.TimeSettings
import com.garvivel.clock.CalendarDate
import java.io.IOException

/**
 * Fills a SettingsBuilder from the profile, application and phonenumber tables, in that order; any
 * IOException stops the later tables from loading.
 */
class ProfileSyncAction(
    private val database: ProfileStore,
    private val profileIdentifier: String
) : (SettingsBuilder) -> Unit {

    override fun invoke(settings: SettingsBuilder) {
        val db: LocalDatabase = database.database
        val count = db.queryEach("profile", FieldNames.profileFields) {cursor ->
            val id = cursor.getString(0)
            // Matching ignores case, and a null id also fails, because null?.compareTo yields
            // null, which is not 0.
            if (id?.compareTo(profileIdentifier, ignoreCase = true) != 0) {
                throw IOException("Corrupted database. identifier does not match")
            }
            settings.configureSecondary { editor ->
                editor.setName(cursor.getString(1))
                editor.setGender(database.genderFromCode(cursor.getLong(2)))
                editor.setBirthDate(CalendarDate.fromString(cursor.getString(3)))
                editor.setLocale(database.parseLocale(cursor.getString(4)))
                editor.setTimeZone(database.parseTimeZone(cursor.getString(5)))
            }
            settings.configurePrimary { editor ->
                val mode = cursor.getInt(6)
                // The column holds an enum ordinal; a negative or out-of-range value falls back to
                // Disabled instead of throwing.
                val filterMode = WebFilterMode.values().firstOrNull { it.ordinal == mode } ?: WebFilterMode.Disabled
                editor.setFilterMode(filterMode)
                editor.setDownloadBlocked(cursor.getBoolean(7))
            }
            true
        }
        // check if there is an error
        if (count != 1) {
            throw IOException("Corrupted database. Contains no profile or multiple entry")
        }

        db.queryEach("application", FieldNames.timeLimitFields) { cursor ->
            val id = cursor.getString(0)!!
            settings.defineItem(id) { editor ->
                editor.setDisplayName(cursor.getString(1))
                editor.setBlocked(cursor.getBoolean(2))
                val ts: TimeSettings? = database.decodeTimeSettings(cursor.getBlob(3))
                editor.setTimeSettings(ts)
                val et: ExtraTime? = database.decodeExtraTime(cursor.getBlob(4))
                editor.setExtraTime(et)
            }
            true
        }

        db.queryEach("phonenumber", FieldNames.deviceFields) { cursor ->
            val phone = cursor.getString(0)!!
            settings.defineWidget(phone) { editor ->
                editor.setDisplayName(cursor.getString(1))
                editor.setBlocked(cursor.getBoolean(2))
                editor.setLabel(cursor.getString(3))
            }
            true
        }
    }
}
