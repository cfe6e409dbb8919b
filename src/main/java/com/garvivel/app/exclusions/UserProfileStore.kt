/*
 * Keeps each system user's profile string in a Derby key-value table. saveProfiles writes its
 * entries and then changes refreshToken, and watchProfile wraps that token, this store and the
 * user in a TransformingFlow. A null profile is stored as a marker that reads back as null. A user
 * with no entry at all falls back to the guest user's profile.
 */
package com.garvivel.app.exclusions

import com.garvivel.admin.sync.model.SystemUser
import com.garvivel.database.ManagedKeyValueTable
import com.garvivel.database2.DerbyDatabase
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

class UserProfileStore(path: Path?) : AutoCloseable {
    private val profiles = ManagedKeyValueTable(
        DerbyDatabase(path?.toFile(), "srv_SystemUsers"),
        "srv_SystemUsers"
    )
    /**
     * Starts empty, and each save sets a fresh random UUID, so the value changes on every save
     * even when the profiles are the same.
     */
    private val refreshToken = MutableStateFlow("")
    private val platform: DataSource = PlatformService.instance.userSource

    val users: List<SystemUser>
        get() {
            var users = platform.accounts
            // The guest account is appended only when the platform reports more than one account;
            // a single account is returned alone.
            if (users.size > 1) {
                val mutableUsers = users.toMutableList()
                mutableUsers.add(SystemUser.GUEST)
                users = mutableUsers
            }
            return users
        }

    fun watchProfile(user: String): Flow<String?> {
        return TransformingFlow(refreshToken, this, user)
    }

    fun getProfile(user: String): String? {
        var r = profiles.readString(user)
        if (DISABLED_VALUE == r) {
            return null
        } else if (r == null) {
            r = profiles.readString(SystemUser.GUEST.identifier)
        }
        return r
    }

    fun saveProfiles(request: List<Pair<String, String?>>) {
        // With a single entry, its profile is also stored for the guest user
        if (request.size == 1) {
            storeProfile(request[0].second, SystemUser.GUEST.identifier)
        }

        // Store each user's profile
        for ((userName, profile) in request) {
            storeProfile(profile, userName)
        }

        // Trigger refreshes
        refreshToken.value = UUID.randomUUID().toString()
    }

    private fun storeProfile(profile: String?, user: String) {
        var profile = profile
        if (profile == null) profile = DISABLED_VALUE
        profiles.putString(user, profile)
    }

    override fun close() {
        profiles.close()
    }

    companion object {
        private const val DISABLED_VALUE = "no-profile"
    }
}
