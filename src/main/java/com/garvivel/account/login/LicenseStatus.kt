/*
 * Records which categories each word belongs to and, in its companion, handles account status:
 * buildStatusRequest builds a PUT to "status" whose consumer passes the reply to
 * applyAccountResponse, which saves a returned password and license into the LicenseStore.
 * parseLicense turns a JSON license object into a License and is also used by the login flow.
 */
package com.garvivel.account.login

import com.garvivel.analyzer.Category
import com.garvivel.analyzer.CategorySet
import com.garvivel.text.hasText
import com.garvivel.database.DatabaseUtil.Companion.readNullableString
import com.garvivel.http.request.ApiRequest
import com.garvivel.http.request.RequestConsumer
import com.garvivel.http.request.RequestException
import com.garvivel.http.HttpUtils
import com.garvivel.http.ServiceResult
import com.garvivel.app.profile.Branding
import com.garvivel.app.profile.LicenseStore
import com.garvivel.admin.sync.model.License
import com.garvivel.admin.sync.model.LicenseType
import com.google.gson.stream.JsonReader
import java.io.IOException

/**
 * Caches information about categories
 */
open class LicenseStatus
@JvmOverloads
constructor(initialCapacity: Int = 0) {

    // One CategorySet per word, created lazily on the first add; a word that was never added has
    // no entry.
    private val categoriesByWord: MutableMap<String, CategorySet> = HashMap(initialCapacity)

    /**
     * Adds [category] to the categories recorded for [word].
     */
    open fun addWordCategory(word: String, category: Category) {
        // Get-or-create: the first category for a word allocates its set, and later calls add to
        // that same set.
        var catSet: CategorySet? = categoriesByWord[word]
        if (catSet == null) {
            catSet = CategorySet()
            categoriesByWord[word] = catSet
        }
        catSet.add(category)
    }

    // Returns null, not an empty set, for a word with no recorded category.
    open fun findCategories(word: String): CategorySet? {
        return categoriesByWord[word]
    }

    companion object {

        fun buildStatusRequest(
            prefs: LicenseStore,
            edition: Branding
        ): RequestConsumer<Unit> {
            val request = ApiRequest.createPut("status")

            val authToken = prefs.authToken
            // The token header is sent only when a stored token exists and has text; otherwise the
            // request goes out without it.
            if (authToken != null && authToken.hasText()) {
                request.addHeader("X-Software-Token", authToken)
            }
            request.addFormParam("with_password", "true")
            request.addBodyParameter("version", edition.version.toString())
            val osVersion = System.getProperty("os.version")
            request.addBodyParameter("os_version", osVersion)
            return RequestConsumer(request) { result -> applyAccountResponse(prefs, result) }
        }

        fun parseLicense(input: JsonReader, email: String): License {
            var type: LicenseType? = null
            var expired: Boolean? = null
            var regulatory: Boolean? = null
            var endDate: Long? = null
            // Only "type" must appear; each key seen is removed, so anything left after the loop
            // was never present. Absent expired and regulatory default to false, and an absent,
            // null or blank end_date becomes 0.
            val requiredKeys = hashSetOf("type")
            input.beginObject()
            while (input.hasNext()) {
                val name = input.nextName()
                requiredKeys.remove(name)
                when (name) {
                    "type" -> type = parseLicenseType(input)
                    "expired" -> expired = input.nextBoolean()
                    "end_date" -> {
                        val endDateStr = input.readNullableString()
                        if (!endDateStr.isNullOrBlank()) {
                            endDate = HttpUtils.parseTimestamp(endDateStr)
                        }
                    }
                    "regulatory" -> regulatory = input.nextBoolean()
                    else -> input.skipValue()
                }
            }
            input.endObject()

            if (requiredKeys.isNotEmpty()) {
                throw IOException("missing required properties: $requiredKeys")
            }

            // type!! cannot fail here, because "type" was present and parseLicenseType never
            // returns null.
            return License(type!!, email, expired ?: false, endDate ?: 0L, regulatory ?: false)
        }

        /**
         * A null or unrecognized value maps to UNDEFINED rather than failing, e.g. "enterprise"
         * gives UNDEFINED.
         */
        private fun parseLicenseType(input: JsonReader): LicenseType=
            when (input.readNullableString()) {
                "trial" -> LicenseType.TRIAL
                "premium" -> LicenseType.PREMIUM
                else -> LicenseType.UNDEFINED
            }

        fun applyAccountResponse(prefs: LicenseStore, result: ServiceResult) {
            // A failed result becomes a RequestException before any body is read.
            if (!result.isSuccess)
                throw RequestException(result.error.toString())
            try {
                val reader = result.toReader() ?: throw RequestException("invalid content")

                reader.beginObject()
                while (reader.hasNext()) {
                    when (reader.nextName()) {
                        "password" -> {
                            val password = reader.readNullableString()
                            if (password != null && password.hasText()) {
                                prefs.setPassword(password)
                            }
                        }
                        "license" -> {
                            // The license is parsed only when the stored license already carries
                            // an email; otherwise its value is skipped so the reader stays
                            // positioned on the next key.
                            val email = prefs.observeLicense().value.email
                            if (email != null) prefs.saveLicense(parseLicense(reader, email)) else reader.skipValue()
                        }
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()
            } catch (e: IOException) {
                // JSON read errors reach callers as RequestException, the same type thrown for an
                // unsuccessful result.
                throw RequestException(e)
            }
        }

    }
}
