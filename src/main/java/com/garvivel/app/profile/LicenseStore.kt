/*
 * Keeps the license, password, auth token, build number and proxy port in one key-value table. It
 * mirrors the license in a state flow and copies the password and token into an installer file
 * beside the database. The flow is built lazily, so the first observeLicense, saveLicense or
 * clearLicense call reads the stored license. Saves and clears update the flow only after their
 * atomic write succeeds.
 */
package com.garvivel.app.profile

import com.garvivel.admin.sync.model.License
import com.garvivel.admin.sync.model.LicenseType
import com.garvivel.app.exclusions.PlatformService
import com.garvivel.core.proxy.ProxySettings
import com.garvivel.text.hasText
import com.garvivel.database.ManagedKeyValueTable
import com.garvivel.database2.DerbyDatabase
import com.garvivel.schedule.Clock
import java.io.IOException
import java.nio.file.Path
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Stores and queries database values using a [ManagedKeyValueTable].
 */
class LicenseStore(dataFile: Path?, private val clock: Clock) : AutoCloseable {

    /**
     * Null when there is no data file or the file has no parent; writeInstallerData then writes
     * nothing.
     */
    private val dataDir = dataFile?.parent
    private val preferences = ManagedKeyValueTable(DerbyDatabase(dataFile?.toFile(), PROFILE_TABLE_NAME), PROFILE_TABLE_NAME)

    /**
     * Kotlin's default lazy is synchronized, so loadLicense runs once, on the first access of the
     * flow.
     */
    private val lazyFlow: Lazy<MutableStateFlow<License>> = lazy {
        MutableStateFlow(loadLicense())
    }

    private val mutableLicenseFlow: MutableStateFlow<License> get() = lazyFlow.value

    override fun close() {
        preferences.close()
    }

    /** Observes the current [License] state */
    fun observeLicense(): StateFlow<License> = mutableLicenseFlow.asStateFlow()

    @Synchronized
    fun saveLicense(license: License) {
        // If the atomic block reports failure the flow keeps its old value, so observers never see
        // a license that was not stored.
        if (!preferences.runAtomically {
                preferences.putString(LICENSE_EMAIL, license.email)
                preferences.putString(LICENSE_STATUS, license.type.name)
                preferences.putBoolean(LICENSE_EXPIRED, license.isExpired)
                preferences.putLong(LICENSE_EXPIRATION, license.expiration)
                preferences.putBoolean(LICENSE_REGULATORY, license.isRegulatory)
            }
        ) {
            log.error("failed to save license")
            return
        }
        // If the flow does not exist yet, this access first loads it from the table, which already
        // holds the new values, and then overwrites it with the given license.
        mutableLicenseFlow.value = license
    }

    /** Removes an existing active [License] */
    @Synchronized
    fun clearLicense() {
        if (!preferences.runAtomically {
                preferences.putString(LICENSE_EMAIL, null)
                preferences.putString(LICENSE_STATUS, null)
                preferences.putString(LICENSE_EXPIRED, null)
                preferences.putString(LICENSE_EXPIRATION, null)
                preferences.putString(LICENSE_REGULATORY, null)
            }
        ) {
            log.error("failed to save license")
            return
        }
        mutableLicenseFlow.value = License.EMPTY
        // The installer file is rewritten with a null password, so the fixed fallback token is
        // stored, plus the current auth token if it has text.
        refreshInstallerData()
    }

    fun refreshInstallerData() {
        writeInstallerData(null, authToken)
    }

    /** Loads the [License] from the database */
    @Synchronized
    private fun loadLicense(): License {
        // Any exception while reading yields License.EMPTY instead of propagating; so does an
        // empty or missing email, before the other keys are read.
        return runCatching {
            val email = preferences.getString(LICENSE_EMAIL, "")
            if (email.isEmpty()) {
                return@runCatching License.EMPTY
            }
            // An unknown stored name makes valueOf throw IllegalArgumentException, which maps to
            // UNDEFINED.
            val status = try {
                LicenseType.valueOf(preferences.getString(LICENSE_STATUS, LicenseType.UNDEFINED.name))
            } catch (e: IllegalArgumentException) {
                LicenseType.UNDEFINED
            }
            val expiration = preferences.getLong(LICENSE_EXPIRATION, 0L)
            // Without a stored flag, expired is derived from the expiration: an expiration of 0
            // with clock.now() at 1000 gives true.
            val expired = preferences.getBoolean(LICENSE_EXPIRED, expiration < clock.now())
            val regulatory = preferences.getBoolean(LICENSE_REGULATORY, false)
            return@runCatching License(status, email, expired, expiration, regulatory)
        }.getOrDefault(License.EMPTY)
    }

    fun getBuild(): Int {
        return preferences.getInt("build", 0)
    }

    fun markBuild(build: Int) {
        preferences.putLong("build", build.toLong())
    }

    /**
     * Only a build of 0 or less, such as getBuild's default on a fresh table, writes the installer
     * file with the stored password and token.
     */
    fun ensureInstallerData(build: Int) {
        if (build <= 0) {
            writeInstallerData(getPassword(), authToken)
        }
    }

    /**
     * Password "p" and token "t" give token=p and refresh=t. A null or empty password stores the
     * fixed value below instead, and a token without text adds no refresh entry.
     */
    private fun writeInstallerData(password: String?, token: String?) {
        if (dataDir == null) return
        val data = HashMap<String, String>()
        if (password != null && password.isNotEmpty()) {
            data["token"] = password
        } else {
            data["token"] = "\$2h\$10\$N5e.DzFjpV5vD48Fg2Duze9QN590hEfnT37oMdlsmNUaeznDlEHiK"
        }
        if (token != null && token.hasText()) {
            data["refresh"] = token
        }
        // The file sits next to the database file; a write failure is logged and not thrown, so
        // callers never learn of it.
        val dataPath = dataDir.resolve("idat.bin")
        try {
            PlatformService.instance.writeConfig(data, dataPath)
        } catch (e: IOException) {
            log.error("failed to save installer data")
        }
    }

    fun getPassword(): String? {
        return preferences.readString(PASSWORD)
    }

    fun setPassword(password: String?) {
        // Compared by string equality, so repeating the same value, or null twice, writes neither
        // the table nor the installer file.
        if (getPassword() != password) {
            preferences.putString(PASSWORD, password)
            writeInstallerData(password, authToken)
        }
    }

    /**
     * Host is always loopback; the port defaults to 4040 when none is stored.
     */
    val proxy: ProxySettings
        get() = ProxySettings("127.0.0.1", preferences.getInt(PROXY_PORT, 4040))

    val authToken: String?
        get() = preferences.readString(AUTH_TOKEN)

    /**
     * Unlike setPassword, this writes even an unchanged value, then rewrites the installer file
     * with the stored password and the new token.
     */
    fun setAuthToken(authToken: String?) {
        preferences.putString(AUTH_TOKEN, authToken)
        writeInstallerData(getPassword(), authToken)
    }

    companion object {
        private val log = ServiceLogger.log
        private const val PROFILE_TABLE_NAME: String = "srv_ServerPreferences"

        private const val PASSWORD = "password"
        private const val LICENSE_EMAIL = "licenseEmail"
        private const val LICENSE_STATUS = "licenseStatus"
        private const val LICENSE_EXPIRED = "licenseExpired"
        private const val LICENSE_EXPIRATION = "licenseExpiration"
        private const val LICENSE_REGULATORY = "licenseRegulatory"
        private const val PROXY_PORT = "proxyPort"
        private const val AUTH_TOKEN: String = "authToken"
    }
}
