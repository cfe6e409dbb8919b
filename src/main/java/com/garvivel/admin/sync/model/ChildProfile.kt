/*
 * Pairs a child's settings with the number of unread messages.
 */
package com.garvivel.admin.sync.model

import com.garvivel.data.model.Settings

data class ChildProfile(
        val settings: Settings,
        val unreadMessages: Int,
)
