/*
 * Opens a Derby database by path through a shared connector and hands the connection to
 * SqlDatabase, with DerbySchema for schema work. Closing releases the connection, then lets the
 * connector shut the database down once no other instance uses that path.
 */
package com.garvivel.database2

import com.google.common.collect.ConcurrentHashMultiset
import com.garvivel.database.Schema
import java.io.File
import java.io.Writer
import kotlin.jvm.JvmField
import proguard.annotation.Keep

class DerbyDatabase private constructor(private val path: String, private val namespace: String) : SqlDatabase(connector.openConnection(path)) {
    override fun createSchema(): Schema = DerbySchema(this)

    constructor(file: File?, ns: String) : this(connector.resolveName(file), ns)

    override fun close() {
        super.close()
        connector.disconnect(path)
    }

    companion object {

        init {
            // Points Derby's error stream at DEV_NULL below to discard its log output, and is set
            // before the first connection opens.
            System.setProperty("derby.stream.error.field", DerbyDatabase::class.java.name + ".DEV_NULL")
        }

        private val connector = DerbyConnector()

        /**
         * Target of the derby.stream.error.field property set above.
         */
        @Keep
        @JvmField
        val DEV_NULL: Writer = Writer.nullWriter()


        internal val openDatabases = ConcurrentHashMultiset.create<String>()

        /**
         * Internal method to access the namespace property within the same package
         */
        internal fun DerbyDatabase.namespaceOf() = namespace
    }

}
