package com.garvivel.admin.handlers

import com.garvivel.database.applyItem
import com.garvivel.http.ProductInfo
import com.garvivel.core.api.Writer2

class ItemSerializer(private val item: ProductInfo) : (Writer2) -> Unit {
    /**
     * Field order is the wire format: product, version number and build, license, whether there
     * are profiles, pending session.
     */
    override fun invoke(writer: Writer2) {
        writer.apply {
            writeString(item.product)
            writeString(item.version.format(false)).writeInt(item.version.build)
            writer.applyItem(item.license)
            writeBoolean(item.hasKids).writeString(item.pendingSession)
        }
    }
}
