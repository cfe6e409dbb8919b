/*
 * Imports a leftover JSON profile file into a ProfileCache and then deletes the file;
 * ProfileMigrator instances themselves only keep a page and a tag.
 */
package com.garvivel.app.profile

import com.garvivel.base.profile.ProfileCache
import com.garvivel.clock.Payload
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

class ProfileMigrator @JvmOverloads constructor(
    page: String,
    profile: String? = null,
    tag: String? = null,
    owner: String? = null
) {
    val page: String = page
    val tag: String? = tag

    companion object {
        internal suspend fun migrate(profile: ProfileCache, dataPath: Path) {
            migrateProfile(profile, dataPath)
        }

        private suspend fun migrateProfile(service: ProfileCache, dataPath: Path) {
            // With no file there is nothing to migrate. An IOException from reading or importing
            // is only logged and the file is still deleted, so migration is not retried; other
            // exceptions skip the delete and propagate.
            if (!Files.exists(dataPath)) {
                return
            }
            try {
                val json = Payload.readText(
                    BufferedReader(InputStreamReader(FileInputStream(dataPath.toFile()), StandardCharsets.UTF_8)),
                    true
                )
                service.importJson(json)
            } catch (e: IOException) {
                ServiceLogger.log.warn("Old profile migration failed")
            }
            Files.delete(dataPath)
        }
    }
}
