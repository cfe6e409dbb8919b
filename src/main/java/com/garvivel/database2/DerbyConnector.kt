package com.garvivel.database2

import com.garvivel.database.DatabaseLog
import com.garvivel.database2.DerbyDatabase.Companion.openDatabases
import java.io.File
import java.io.IOException
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import java.util.UUID

class DerbyConnector {
    /**
     * Opens the Derby database at [path], creating it if needed, and registers it as open.
     */
    fun openConnection(path: String): Connection {
        try {
            val url = "jdbc:derby:$path;create=true"
            val conn = DriverManager.getConnection(url)
            DatabaseLog.logger.trace("Connect database: {}", path)
            // Registered only after the connection succeeds, so a failed open leaves no count to
            // release.
            openDatabases.add(path)
            return conn
        } catch (e: SQLException) {
            throw IOException("database connection failed", e)
        }

    }

    /**
     * Returns the canonical path of [file], or a unique in-memory database name when [file] is null.
     */
    fun resolveName(file: File?): String {
        // Each null file gets a fresh random name, so such in-memory databases never share data.
        return file?.canonicalPath ?: "memory:" + UUID.randomUUID()
    }


    /**
     * Closes the database once its last user disconnects; in-memory databases are dropped.
     */
    fun disconnect(path: String) {
        DatabaseLog.logger.trace("Disconnect database: {}", path)
        // remove returns the count held before removal; 1 means this was the last user, so only
        // then is the database closed.
        if (openDatabases.remove(path, 1) == 1) try {
            DatabaseLog.logger.info("Closing database {}", path)
            if (path.startsWith("memory:")) {
                DriverManager.getConnection(
                        "jdbc:derby:$path;drop=true")
            } else {
                DriverManager.getConnection(
                        "jdbc:derby:$path;shutdown=true")
            }
        } catch (e: SQLException) {
            // Derby reports a successful shutdown by throwing an SQLException with SQL state 08006
            // and error code 45000.
            if (e.errorCode == 45000 && "08006" == e.sqlState) {
                DatabaseLog.logger.debug("database closed successfully")
            } else {
                DatabaseLog.logger.warn("derby database shutdown error.", e)
            }
        }
    }


}
