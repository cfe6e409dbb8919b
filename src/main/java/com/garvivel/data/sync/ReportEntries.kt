/*
 * Declares three report row types, each with a companion Table naming its database table and
 * columns. ReportStorage creates the tables SyncConfig lists on a fresh database, and it reads and
 * writes report_application.
 */
package com.garvivel.data.sync

import com.garvivel.database.ColumnConstraint
import com.garvivel.database.ColumnDefinition
import com.garvivel.database.ColumnType

/** A page the profile's user opened. */
class WebAccess(val url: String, val time: Long) {
    companion object {
        @JvmStatic
        val table = Table<WebAccess>("report_web",
            ColumnDefinition("id", ColumnType.IDENTITY),
            ColumnDefinition("url", ColumnType.TEXT),
            ColumnDefinition("time", ColumnType.LONG))
    }
}

/** A call of the profile's phone. */
class PhoneCallEntry(val number: String, val time: Long, val duration: Long) {
    companion object {
        /**
         * CHAR is the same constant as VARCHAR, so this column takes the length 64.
         */
        @JvmStatic
        val table = Table<PhoneCallEntry>("report_call",
            ColumnDefinition("id", ColumnType.IDENTITY),
            ColumnDefinition("number", ColumnType.CHAR, 64),
            ColumnDefinition("time", ColumnType.LONG),
            ColumnDefinition("duration", ColumnType.LONG))
    }
}

/** A run of an application: its id, when it started and how long it ran, in milliseconds. */
class ApplicationEntry(val uid: String, val start: Long, val duration: Long) {
    companion object {
        /**
         * Only this table marks id as primary key; ReportStorage uses that id to bound each
         * upload.
         */
        @JvmStatic
        val table = Table<ApplicationEntry>("report_application",
            ColumnDefinition("id", ColumnType.IDENTITY, ColumnConstraint.PRIMARY_KEY),
            ColumnDefinition("uid", ColumnType.CHAR, 255),
            ColumnDefinition("start", ColumnType.LONG),
            ColumnDefinition("duration", ColumnType.LONG))
    }
}
