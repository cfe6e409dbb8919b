/*
 * Supplies the profile database schema to the migration run. On creation it builds the profile,
 * application and phonenumber tables, each keyed by a 255-character identifier, and inserts the
 * single profile row. onUpgrade receives a version number and drops application columns depending
 * on its range. The owning ProfileStore is used only to format the default locale and time zone
 * for that first row.
 */
package com.garvivel.data.model

import com.garvivel.database.ColumnConstraint
import com.garvivel.database.ColumnDefinition
import com.garvivel.database.ColumnType
import com.garvivel.database.Database
import com.garvivel.database.MigrationCallback
import com.garvivel.database.Schema
import java.sql.SQLException
import java.util.Locale
import java.util.TimeZone

/**
 * identifier becomes the primary key of the profile row inserted in onCreate.
 */
internal class ProfileSchemaCallback(
    private val identifier: String,
    private val owner: ProfileStore
): MigrationCallback {

    /**
     * The extraTime width of 12 in the application table matches the 8-byte seconds and 4-byte
     * count that ProfileStore.encodeExtraTime writes.
     */
    override fun onCreate(db: Database, schema: Schema) {
        // create "profile" table
        schema.createTable("profile", *arrayOf(
            ColumnDefinition("identifier", ColumnType.CHAR, 255, ColumnConstraint.PRIMARY_KEY),
            ColumnDefinition("displayName", ColumnType.CHAR, 255),
            ColumnDefinition("gender", ColumnType.INT),
            ColumnDefinition("birthDate", ColumnType.CHAR, 32),
            ColumnDefinition("locale", ColumnType.CHAR, 12),
            ColumnDefinition("timezone", ColumnType.CHAR, 64),
            ColumnDefinition("webfilterMode", ColumnType.INT),
            ColumnDefinition("downloadFilterEnabled", ColumnType.BOOL),
        ))

        // create applications tables
        schema.createTable("application", *arrayOf(
            ColumnDefinition("identifier", ColumnType.CHAR, 255, ColumnConstraint.PRIMARY_KEY),
            ColumnDefinition("displayName", ColumnType.CHAR, 255),
            ColumnDefinition("blocked", ColumnType.BOOL),
            ColumnDefinition("timeSettings", ColumnType.BINARY, 42),
            ColumnDefinition("extraTime", ColumnType.BINARY, 12),
        ))

        // create phone numbers table
        schema.createTable("phonenumber", *arrayOf(
            ColumnDefinition("identifier", ColumnType.CHAR, 255, ColumnConstraint.PRIMARY_KEY),
            ColumnDefinition("displayName", ColumnType.CHAR, 255),
            ColumnDefinition("blocked", ColumnType.BOOL),
            ColumnDefinition("label", ColumnType.CHAR, 255),
        ))

        // Only three of the eight profile columns are filled here; name, gender, birth date and
        // the filter columns stay unset until ProfileStore writes them.
        val values = db.newValues(3)
        values.put("identifier", identifier)
        // The locale is stored as language, country and variant joined by colons, so a
        // German-in-Switzerland default becomes "de:CH:", which ProfileStore.parseLocale splits
        // back into three parts.
        values.put("locale", owner.localeToString(Locale.getDefault()))
        // The zone is stored by its id, for example "Europe/Berlin".
        values.put("timezone", owner.timeZoneToString(TimeZone.getDefault()))
        db.insert("profile", values)
    }

    override fun onUpgrade(db: Database, schema: Schema, version: Int) {
        // Versions 0 and 1 drop usedQuota; a version of exactly 2 skips both steps.
        if (version < 2) {
            schema.dropColumns("application", *arrayOf("usedQuota"))
        }
        // Versions 3 and 4 drop category, and an SQLException from that drop is swallowed so the
        // upgrade goes on.
        if (version in 3..4) {
            try {
                schema.dropColumns("application", *arrayOf("category"))
            } catch (ignored: SQLException) {
                // a failure to drop the column is ignored
            }
        }
    }
}
