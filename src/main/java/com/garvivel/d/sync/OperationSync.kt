/*
 * Applies a batch of synced operations to the Settings model and gathers the resulting change
 * records. A REMOVE records a deletion through a change builder, keyed by the path's type and
 * identifier. Any other operation looks up the object at its path and builds a change record from
 * the operation's extras. Each extra is keyed by a property reference's name. An ADD then also
 * registers the object as an added item or widget. All records are dispatched once as events and
 * handed to onSyncDone, and the newest operation timestamp is returned.
 */
package com.garvivel.d.sync

import com.garvivel.clock.CalendarDate
import com.garvivel.kill.TimeSettings
import com.garvivel.model.ModelLogger
import com.garvivel.data.model.WebFilterMode
import com.garvivel.data.model.DataObject
import com.garvivel.data.model.Gender
import com.garvivel.data.model.ItemType
import com.garvivel.data.model.Match
import com.garvivel.data.model.ObjectChange
import com.garvivel.data.model.ObjectChangeBuilder
import com.garvivel.data.model.PhoneNumber
import com.garvivel.data.model.PhoneNumberUpdate
import com.garvivel.data.model.Application
import com.garvivel.data.model.ProfileSettings
import com.garvivel.data.model.ProfileUpdate
import com.garvivel.data.model.Settings
import com.garvivel.data.model.TimedEntity
import com.garvivel.data.model.WebFilter

/**
 * Apply operations to the model
 */
fun Settings.applyOperations(
    ops: List<OperationWithExtras>,
    onSyncDone: (List<TimedEntity>) -> Unit
): Long {
    // Starts at 0, so an empty list, or one with only non-positive timestamps, returns 0. For
    // timestamps 5, 9 and 3 it returns 9.
    var maxTimestamp: Long = 0
    val changes = ArrayList<TimedEntity>()
    for (op in ops) {
        if (op.timestamp > maxTimestamp) {
            maxTimestamp = op.timestamp
        }
        val key = op.path
        when (op.operation) {
            ChangeOperation.REMOVE -> {
                // This is only supported for profiles / profile contacts.
                val builder = createChangeBuilder()
                // Applications are deleted from the items and phone numbers from the widgets.
                // Other item types record nothing, but collect is still called and its result
                // appended.
                when (key.type) {
                    ItemType.Application -> builder.getItems().recordDeletion(key.identifier)
                    ItemType.PhoneNumber -> builder.getWidgets().recordDeletion(key.identifier)
                    ItemType.Info, ItemType.Web -> {
                        ModelLogger.log.warn("removing profile is not supported")
                    }
                    else -> {
                    }
                }
                val diff = builder.collect(false, op.timestamp)
                changes.addAll(diff)
            }
            else -> {
                // An operation whose path matches no object is skipped without any record or
                // warning.
                val obj = Match.findMatch(this, key, true, DataObject::class)

                if (obj != null) {
                    val change: TimedEntity?
                    when (obj) {
                        is Application -> {
                            change = buildApplicationRecord(obj, op)
                        }
                        is PhoneNumber -> {
                            change = buildPhoneNumberRecord(obj, op)
                        }
                        is ProfileSettings -> {
                            change = buildProfileSettingsRecord(obj, op)
                        }
                        is WebFilter -> {
                            change = buildWebFilterRecord(obj, op)
                        }
                        else -> {
                            // Throwing here aborts the whole batch. Records gathered from earlier
                            // operations are then neither dispatched nor passed to onSyncDone.
                            throw IllegalArgumentException("unsupported object type: " + obj.javaClass)
                        }
                    }
                    // A builder's commit may yield null, and such a result is dropped.
                    if (change != null) {
                        changes.add(change)
                    }
                    // For an ADD, the property record is appended first and the addition diff
                    // after it. An ADD therefore both updates the object's fields and registers it
                    // in the items or widgets.
                    if (op.operation == ChangeOperation.ADD) {
                        val builder = createChangeBuilder()
                        when (key.type) {
                            ItemType.Application -> builder.withItem(obj as Application)
                            ItemType.PhoneNumber -> builder.withWidget(obj as PhoneNumber)
                            ItemType.Info, ItemType.Web -> {
                                ModelLogger.log.warn("add profile is not supported")
                            }
                            else -> {
                            }
                        }
                        val diff = builder.collect(false, op.timestamp)
                        changes.addAll(diff)
                    }
                }
            }
        }
    }
    // Events go out before the callback, and both receive the same list, even when it is empty.
    dispatchEvents(changes)
    onSyncDone(changes)
    return maxTimestamp
}

/**
 * Every builder below follows one pattern. Each extra is read with a safe cast, so a missing key,
 * a null extras map or a value of the wrong type leaves that field unchanged. The builder is then
 * committed with the operation's timestamp.
 */
private fun buildProfileSettingsRecord(
    settings: ProfileSettings,
    op: OperationWithExtras
): ObjectChange<ProfileSettings>? {
    val builder = ProfileUpdate(settings)
    // Extras are keyed by the accessor's property name, not by the accessor object itself.
    val displayName = op.extras?.get(ProfileNameAccessor.name) as? String
    if (displayName != null) {
        builder.withDisplayName(displayName)
    }
    val gender = op.extras?.get(GenderAccessor.name) as? Gender
    if (gender != null) {
        builder.withGender(gender)
    }
    val birthDate = op.extras?.get(BirthDateAccessor.name) as? CalendarDate
    if (birthDate != null) {
        builder.withBirthDate(birthDate)
    }
    return builder.commit(false, op.timestamp)
}

private fun buildWebFilterRecord(
    webFilter: WebFilter,
    op: OperationWithExtras
): ObjectChange<WebFilter>? {
    val builder = webFilter.edit()
    val filterMode = op.extras?.get(FilterModeAccessor.name) as? WebFilterMode
    if (filterMode != null) {
        builder.withFilterMode(filterMode)
    }
    val downloadBlocked = op.extras?.get(DownloadBlockedAccessor.name) as? Boolean
    if (downloadBlocked != null) {
        builder.withDownloadBlocked(downloadBlocked)
    }
    return builder.commit(false, op.timestamp)
}

private fun buildApplicationRecord(
    application: Application,
    op: OperationWithExtras
): ObjectChange<Application>? {
    val builder = ObjectChangeBuilder(application)
    val blocked = op.extras?.get(OperationBlockedAccessor.name) as? Boolean
    if (blocked != null) {
        builder.setBlocked(blocked)
    }
    val displayName = op.extras?.get(OperationNameAccessor.name) as? String
    if (displayName != null) {
        builder.setDisplayName(displayName)
    }
    val settings = op.extras?.get(OperationTimeSettingsAccessor.name) as? TimeSettings
    if (settings != null) {
        builder.setTimeSettings(settings)
    }
    return builder.commit(false, op.timestamp)
}


private fun buildPhoneNumberRecord(
    phoneNumber: PhoneNumber,
    op: OperationWithExtras
): ObjectChange<PhoneNumber>? {
    val builder = PhoneNumberUpdate(phoneNumber)
    val blocked = op.extras?.get(BlockedFlagAccessor.name) as? Boolean
    if (blocked != null) {
        builder.withBlocked(blocked)
    }
    // The display name comes from the RuleNameAccessor key and the label from the LabelProperty
    // key.
    var displayName = op.extras?.get(RuleNameAccessor.name) as? String
    if (displayName != null) {
        builder.withDisplayName(displayName)
    }
    val label = op.extras?.get(LabelProperty.name) as? String
    if (label != null) {
        builder.withLabel(label)
    }
    return builder.commit(false, op.timestamp)
}
