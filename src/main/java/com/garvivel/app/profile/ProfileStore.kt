/*
 * Treats each subdirectory of a root directory as one profile. It lists profiles by scanning that
 * root and opens Derby databases inside a profile's folder on request. Both getNames and query
 * create missing directories, so the root, and any queried profile folder, exist afterwards.
 */
package com.garvivel.app.profile

import com.garvivel.base.profile.DataSource
import com.garvivel.base.profile.QueryOptions
import com.garvivel.database.Database
import com.garvivel.database.DatabaseDriver
import com.garvivel.database2.DerbyDatabase
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

/**
 * A [DataSource] keeping the databases of each profile in a directory of its own.
 */
class ProfileStore(private val _dir: Path) : DataSource {

    @Throws(IOException::class)
    override fun getNames(): Set<String> {
        val profiles = HashSet<String>()
        if (!Files.isDirectory(_dir, LinkOption.NOFOLLOW_LINKS)) {
            Files.createDirectories(_dir)
        }
        // Depth 1 visits only the root and its direct children, and addProfile decides which
        // children count.
        Files.walk(_dir, 1).use { it.forEach { x -> addProfile(profiles, x) } }
        return profiles
    }

    override fun query(profile: String, queryOptions: QueryOptions): Database {
        val baseDir = _dir.resolve(profile)
        if (!Files.exists(baseDir, LinkOption.NOFOLLOW_LINKS)) {
            Files.createDirectories(baseDir)
        }
        val database: DatabaseDriver
        when (queryOptions) {
            // Each profile uses two files. settings.db serves METADATA and SETTINGS, and data.db
            // serves REPORT and REQUEST, each under its own name. For example, REPORT for "kid"
            // opens kid/data.db as "report".
            QueryOptions.METADATA -> database = DerbyDatabase(baseDir.resolve("settings.db").toFile(), "metadata")
            QueryOptions.SETTINGS -> database = DerbyDatabase(baseDir.resolve("settings.db").toFile(), "settings")
            QueryOptions.REPORT -> database = DerbyDatabase(baseDir.resolve("data.db").toFile(), "report")
            QueryOptions.REQUEST -> database = DerbyDatabase(baseDir.resolve("data.db").toFile(), "requests")
        }

        return Database(database)
    }

    private fun addProfile(profiles: MutableSet<String>, path: Path) {
        // Only a directory other than the root that holds settings.db qualifies. A folder created
        // by query that never gets settings.db is therefore not listed.
        if (path === _dir || !Files.isDirectory(path) || !Files.exists(path.resolve("settings.db"))) {
            // skip
            if (ServiceLogger.log.isInfoEnabled) {
                ServiceLogger.log.info("Skipping non profile directory: {}", path.toAbsolutePath())
            }
        } else {
            profiles.add(path.fileName.toString())
        }
    }
}
