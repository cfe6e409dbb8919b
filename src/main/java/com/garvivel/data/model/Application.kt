/*
 * An application entry with a display name, a blocked flag and the time rules that AppInfo
 * requires.
 */
package com.garvivel.data.model

import com.garvivel.kill.AppInfo
import com.garvivel.core.rules.app.ExtraTime
import com.garvivel.kill.TimeSettings

class Application : DataObject, AppInfo {

    /**
     * The optional block runs after timeSettings is assigned, so it always sees a non-null
     * TimeSettings.
     */
    @JvmOverloads
    constructor(identifier: String, function: Function1<ApplicationUpdater, Unit>? = null) : super(identifier) {
        timeSettings = TimeSettings()
        if (null != function) {
            function(ApplicationUpdater(this))
        }
    }

    /**
     * Copies orig's fields; displayName and blocked are plain values, so changing them on the copy
     * leaves orig alone.
     */
    internal constructor(orig: Application) : super(orig.identifier) {
        displayName = orig.displayName
        blocked = orig.blocked
        // The copy shares the same TimeSettings and ExtraTime objects as orig, so it doesn't
        // duplicate them.
        timeSettings = orig.timeSettings
        extraTime = orig.extraTime
    }

    /**
     * These initializers run before either constructor body, so the null defaults never overwrite
     * the constructors' assignments.
     */
    var displayName: String? = null
    var blocked: Boolean = false
    /**
     * Derived, not stored: blocked true gives isAllowed false.
     */
    override val isAllowed: Boolean
        get() = !blocked
    override var timeSettings: TimeSettings? = null
    override var extraTime: ExtraTime? = null

    private val resolver by lazy {
        ItemKindResolver(this)
    }

}
