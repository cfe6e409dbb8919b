/*
 * Turns the server's JSON array of change records into a sorted list of OperationWithExtras that
 * bring the local settings in line with the server. parse handles empty input and hands a
 * JsonReader to parseChanges, which reads each record's uid, date, type and properties. Records
 * with no type are split into a web filter update and a profile settings update. Records typed as
 * an application or phone number become add, update or remove operations for that item, depending
 * on whether a matching object is found in settings. Property values go into each operation's
 * value map, the finished list is sorted with a comparator, and reader IOExceptions are rethrown
 * as SyncException.
 */
package com.garvivel.d.sync

import com.garvivel.clock.CalendarDate
import com.garvivel.http.HttpUtils
import com.garvivel.database.DatabaseUtil.Companion.isNotEmpty
import com.garvivel.model.ModelLogger
import com.garvivel.data.model.ItemKey
import com.garvivel.data.model.DataObject
import com.garvivel.data.model.ItemType
import com.garvivel.data.model.Match
import com.garvivel.data.model.LanguageResult
import com.garvivel.data.model.PropertyMap
import com.garvivel.data.model.Settings
import com.garvivel.data.model.SettingsParser
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.IOException
import java.util.Locale
import java.util.TimeZone

object ChangeParser {
    /**
     * Return all the operations we need to perform to bring the server representation
     * of the settings, and our local representation in sync.
     */
    @JvmStatic
    fun parse(json: String, settings: Settings): List<OperationWithExtras> {
        // An empty string yields an empty list without creating a reader.
        return if (json.isNotEmpty()) {
            parseChanges(JsonReader(json.reader()), settings)
        } else {
            listOf()
        }
    }

    @JvmStatic
    private fun parseChanges(json: JsonReader, settings: Settings): List<OperationWithExtras> {
        try {
            val opList = ArrayList<OperationWithExtras>()
            // A top-level JSON null is consumed and yields an empty list. Any other token must
            // open an array, and beginArray throws IOException otherwise, which ends in
            // SyncException.
            when (json.peek()) {
                JsonToken.NULL -> json.skipValue()
                JsonToken.END_ARRAY -> {}
                else -> {
                    json.beginArray()
                    while (json.hasNext()) {
                        // These locals are declared inside the loop so values from one record
                        // never leak into the next.
                        var uid: String? = null
                        var date: Long? = null
                        var langRes: PropertyMap? = null
                        var type: ItemType? = null
                        // Each field name seen is removed from this set, so whatever is left at
                        // the end was never seen. uid is not in the set, so a record without one
                        // only fails later if it is typed. A repeated name simply overwrites the
                        // earlier value.
                        val requiredProps = hashSetOf("type", "date", "properties")
                        json.beginObject()
                        while (json.hasNext()) {
                            val name = json.nextName()
                            requiredProps.remove(name)
                            when (name) {
                                "date" -> date = HttpUtils.parseTimestamp(json.nextString())
                                "properties" -> langRes = LanguageResult.parseLanguageResult(json)
                                "uid" -> uid = json.nextString()
                                "type" -> type = LanguageResult.parseType(json)
                                else -> json.skipValue()
                            }
                        }
                        json.endObject()
                        // A missing required key fails the whole parse, not just this record,
                        // because the IOException is caught below and rethrown as SyncException.
                        if (requiredProps.isNotEmpty()) {
                            throw IOException("missing required properties: $requiredProps")
                        }
                        // The keys were present but their values came back null, so only this
                        // record is dropped.
                        if (date == null || langRes == null) {
                            ModelLogger.log.warn("invalid change operation. Skipping it")
                            continue
                        }
                        // extract type or guess type
                        if (type == null) {
                            // this might be a web filter change we should take that into account.
                            var inferredOpCount = 0
                            // inferredOpCount counts how many of the two web filter keys are
                            // present. For properties {webfilter_mode, name} it is 1, and since
                            // size 2 > 1, both a WEB_FILTER op and a PROFILE_SETTINGS op are
                            // emitted with the same date.
                            val webfilterModeProp = langRes.hasKey("webfilter_mode")
                            if (webfilterModeProp) {
                                inferredOpCount++
                            }
                            val webfilterDwnloadProp = langRes.hasKey("download_filter")
                            if (webfilterDwnloadProp) {
                                inferredOpCount++
                            }
                            if (inferredOpCount > 0) {
                                // this is a web filter change
                                val op = OperationWithExtras(ItemKey.WEB_FILTER, date, ChangeOperation.UPDATE)
                                // filterMode is set only when webfilter_mode holds a non-null
                                // string. A download_filter key with a null value is stored as
                                // false.
                                val webfilterMode = langRes.get<String>("webfilter_mode")
                                if (webfilterMode != null) {
                                    val extra = op.getValueMap()
                                    extra["filterMode"] = SettingsParser.parseWebMode(webfilterMode)
                                }
                                if (langRes.hasKey("download_filter")) {
                                    val extra = op.getValueMap()
                                    extra["downloadBlocked"] = langRes.get<Boolean>("download_filter") ?: false
                                }
                                opList.add(op)
                            }
                            // Any key other than the two web filter keys triggers this op, even an
                            // unrecognised one. In that case none of the checks below adds
                            // anything to its value map.
                            if (langRes.size() > inferredOpCount) {
                                // this is are information change
                                val op = OperationWithExtras(ItemKey.PROFILE_SETTINGS, date, ChangeOperation.UPDATE)
                                // name, locale and timezone are skipped when null or empty. gender
                                // and birth_date are passed on whenever their key exists, even
                                // with a null value, so their parsers receive the null.
                                val name: String? = langRes["name"] as String?
                                if (name != null && isNotEmpty(name)) {
                                    val extra = op.getValueMap()
                                    extra[ProfileNameAccessor.name] = name
                                }
                                val locale = langRes["locale"] as String?
                                if (locale != null && isNotEmpty(locale)) {
                                    val extra = op.getValueMap()
                                    // Underscores become hyphens so a value like "en_US" is read
                                    // as the language tag "en-US".
                                    extra["locale"] = Locale.forLanguageTag(locale.replace('_', '-'))
                                }
                                val timezone = langRes["timezone"] as String?
                                if (timezone != null && isNotEmpty(timezone)) {
                                    val extra = op.getValueMap()
                                    // TimeZone.getTimeZone falls back to GMT for an ID it does not
                                    // recognise, so a bad timezone string still produces a value.
                                    extra["timeZone"] = TimeZone.getTimeZone(timezone)
                                }
                                if (langRes.hasKey("gender")) {
                                    val extra = op.getValueMap()
                                    extra["gender"] = SettingsParser.parseGender(langRes["gender"] as String?)
                                }
                                if (langRes.hasKey("birth_date")) {
                                    val extra = op.getValueMap()
                                    extra["birthDate"] = CalendarDate.parse(langRes["birth_date"] as String?)
                                }
                                opList.add(op)
                            }
                        } else {
                            // A typed record without a uid cannot form an ItemKey and is dropped
                            // with a warning.
                            if (uid != null) {
                                val key = ItemKey(type, uid)
                                // try to find a matching object.
                                val found = Match.findMatch(settings, key, false, DataObject::class)
                                // and find out what type of operation this is.
                                val operation: ChangeOperation = when (key.type) {
                                    // For an application, blocked == true means ADD. Otherwise it
                                    // is ADD only when time settings exist and are restricted. For
                                    // example, blocked false with unrestricted time settings gives
                                    // REMOVE, as does having no time settings at all.
                                    ItemType.Application -> {
                                        val blocked = langRes.get<Boolean>("blocked")
                                        if (blocked == true) {
                                            // something is in the list of blocked apps -> insert it
                                            ChangeOperation.ADD
                                        } else {
                                            val ts = langRes.getTimeSettings()
                                            if (ts != null && !ts.isUnrestricted) {
                                                // something is not in the list of blocked apps, but it has restricting timesettings -> insert it
                                                ChangeOperation.ADD
                                            } else {
                                                ChangeOperation.REMOVE
                                            }
                                        }
                                    }
                                    // For a phone number, only blocked == true means ADD. A
                                    // missing, null or false value gives REMOVE. Any other item
                                    // type throws UnsupportedOperationException, which is not an
                                    // IOException and so is not wrapped in SyncException.
                                    ItemType.PhoneNumber -> {
                                        val blocked2 = langRes.get<Boolean>("blocked")
                                        if (blocked2 == true) {
                                            ChangeOperation.ADD
                                        } else {
                                            ChangeOperation.REMOVE
                                        }
                                    }
                                    else -> throw UnsupportedOperationException("can onyl infer type on app and phone number")
                                }
                                // A REMOVE for an object that has no local match produces no
                                // operation. For the other case, ADD becomes UPDATE when a match
                                // exists.
                                val op = if (operation == ChangeOperation.REMOVE) {
                                    // deletion
                                    if (found != null) {
                                        OperationWithExtras(key, date, ChangeOperation.REMOVE)
                                    } else {
                                        null
                                    }
                                } else {
                                    // update
                                    val op = OperationWithExtras(key, date, if (found != null) ChangeOperation.UPDATE else ChangeOperation.ADD)
                                    // Only Application and PhoneNumber can reach this point,
                                    // because the earlier when throws for every other type.
                                    when (key.type) {
                                        ItemType.Application -> {
                                            if (langRes.hasKey("blocked")) {
                                                val extra = op.getValueMap()
                                                // A blocked key with a null value is stored as
                                                // false.
                                                extra["blocked"] = langRes.get<Boolean>("blocked") ?: false
                                            }
                                            if (langRes.hasKey("name")) {
                                                val extra = op.getValueMap()
                                                // The name is stored under a different accessor's
                                                // key for each type: OperationNameAccessor here,
                                                // RuleNameAccessor for phone numbers.
                                                extra[OperationNameAccessor.name] = langRes["name"] as String?
                                            }
                                            // Unlike the ADD/REMOVE decision above, time settings
                                            // are copied whenever they exist, including
                                            // unrestricted ones.
                                            val ts = langRes.getTimeSettings()
                                            if (ts != null) {
                                                val extra = op.getValueMap()
                                                extra["timeSettings"] = ts
                                            }
                                        }
                                        ItemType.PhoneNumber -> {
                                            if (langRes.hasKey("blocked")) {
                                                val extra = op.getValueMap()
                                                extra["blocked"] = langRes.get<Boolean>("blocked") ?: false
                                            }
                                            if (langRes.hasKey("name")) {
                                                val extra = op.getValueMap()
                                                extra[RuleNameAccessor.name] = langRes["name"] as String?
                                            }
                                            if (langRes.hasKey("label")) {
                                                val extra = op.getValueMap()
                                                extra["label"] = langRes["label"] as String?
                                            }
                                        }
                                        else -> throw AssertionError("Unreachable")
                                    }
                                    op
                                }
                                // op is null only for a skipped removal, so nothing is added in
                                // that case.
                                op?.also(opList::add)
                            } else {
                                ModelLogger.log.warn("invalid change. has type but no uid")
                            }
                        }
                    }
                    json.endArray()
                }
            }
            // Sorting happens after every record is read, so the returned order follows the
            // comparator rather than the order in the input.
            opList.sortWith(PendingOperationComparators.BY_PATH_THEN_TIME)
            return opList
        }
        catch (e: IOException) {
            // malformed input is reported as a sync failure
            throw SyncException(e)
        }
    }
}
