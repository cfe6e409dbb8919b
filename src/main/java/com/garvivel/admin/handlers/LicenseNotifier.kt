/*
 * A body callback for Connection.sendMessage that hands its Writer2 and License to
 * DatabaseUtil.applyItem.
 */
package com.garvivel.admin.handlers

import com.garvivel.database.DatabaseUtil
import com.garvivel.core.api.Writer2
import com.garvivel.admin.sync.model.License

internal class LicenseNotifier(private val target: License) : (Writer2) -> Unit {

    override fun invoke(writer: Writer2) {
        DatabaseUtil.applyItem(writer, target)
    }
}
