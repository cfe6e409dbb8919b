package com.garvivel.base.profile

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import com.garvivel.data.model.Settings
import com.garvivel.data.model.SettingsParser
import com.garvivel.http.HttpUtils
import com.garvivel.model.ModelLogger
import com.garvivel.schedule.Clock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap

/**
 * Contains all profiles in cache, and enable to access them.
 */
internal class ProfileCache(
        internal val factory: DataSource,
        private val clock: Clock) {

    /**
     * Names become sessions keyed by identifier; if two names give the same identifier, the later
     * session replaces the earlier.
     */
    private val profiles: ConcurrentHashMap<String, ProfileSession>

    private val profilesFlow: MutableStateFlow<HashMap<String, ProfileSession>>

    init {
        val profiles = factory.names
                .map { ProfileSession(it, clock) }
        this.profiles = ConcurrentHashMap()
        for (session in profiles)
            this.profiles[session.identifier] = session
        // The flow holds a copy, so later changes to the map reach collectors only when a new
        // snapshot is assigned.
        profilesFlow = MutableStateFlow(HashMap(this.profiles))
    }

    /** The mutex held while a profile is being loaded. */
    internal val mutex = Mutex()

    /** Return true if this profile cache is empty, `false` otherwise. */
    val isEmpty: Boolean
        get() = profiles.isEmpty()

    fun observeProfile(uuid: String): Flow<ProfileSession> {
        return FilteredFlow(profilesFlow, uuid, this)
    }

    fun getActiveProfiles(): List<ProfileSession> {
        val profiles = ArrayList<ProfileSession>()
        for (session in this.profiles.values)
            if (session.isLoaded)
                profiles.add(session)
        return profiles
    }

    /**
     * Sessions stay cached but unloaded; ProfileFlowCollector loads them again when they are next
     * observed.
     */
    fun refreshAll() {
        for (session in profiles.values)
            session.unload()
    }

    /**
     * Create a profile from some [bundle] properties.
     *
     * @param bundle  the new profile's bundle.
     *
     * @param overwrite forwarded to the loading of the new profile.
     *
     * @return the corresponding new profile.
     * @throws IOException if a profile with the same identifier is already in cache.
     */
    @JvmOverloads
    suspend fun createProfile(bundle: Settings,
                              overwrite: Boolean = false): ProfileSession {
        val s = bundle.identifier

        // This check runs before the slow load, so a duplicate fails without loading anything.
        if (profiles.containsKey(s))
            throw IOException("try to import duplicate profile")

        val session = ProfileSession(s, clock)

        mutex.withLock {
            // loading the profile in an IO context.
            withContext(Dispatchers.IO) {
                session.load(bundle, factory, overwrite)
            }
        }

        // The session is cached only after loading succeeds; if load throws, the cache and flow
        // stay unchanged.
        profiles[s] = session
        // A new map is assigned so StateFlow sees a value unequal to the current one and emits it.
        profilesFlow.value = HashMap(profiles)
        return session
    }

    private suspend fun parseProfile(obj: JSONObject): ProfileSession {
        try {
            val date = obj.getString("date")
            val timestamp = HttpUtils.parseTimestamp(date)

            val profileJson = obj.getJSONObject("profile")
            val settings = SettingsParser.parseSettings(profileJson)
            // Re-importing a known identifier returns the cached session, and its sync dates are
            // left as they were.
            return if (profiles.containsKey(settings.identifier)) {
                ModelLogger.log.warn("trying to import existing profile")
                profiles[settings.identifier]!!
            } else {
                // Only new profiles get overwrite set to true and their sync dates taken from the
                // "date" field.
                createProfile(settings, true).also { createdProfile ->
                    createdProfile.syncClient!!.saveSyncDates(timestamp)
                }
            }
        } catch (e: JSONException) {
            throw IOException(e)
        }
    }

    /**
     * Parse a JSON
     *
     * @param s The JSON corresponding to the profile to import
     */
    suspend fun importJson(s: String): ProfileSession {
        try {
            JSONObject(s).let {
                return parseProfile(it)
            }
        } catch (e: JSONException) { throw IOException(e) }
    }


    /**
     * Parse a JSON array.
     *
     * @param s The JSON array corresponding to the profiles to import
     */
    suspend fun importProfiles(s: String): List<ProfileSession> {
        try {
            JSONArray(s).let { array ->
                val result = ArrayList<ProfileSession>()
                // Profiles are imported one at a time; if one fails, those already created stay in
                // the cache.
                for (i in 0 until array.length())
                    result.add(parseProfile(array.getJSONObject(i)))
                return result
            }
        } catch (e: JSONException) { throw IOException(e) }
    }
}
