/*
 * Recognises service uids by a fixed prefix; the match is case-sensitive.
 */
package com.garvivel.data.model

import kotlin.text.startsWith

object ServiceUids {
    @JvmStatic
    fun isServiceUid(uid: String): Boolean = uid.startsWith("com.garvivel.service.")
}
