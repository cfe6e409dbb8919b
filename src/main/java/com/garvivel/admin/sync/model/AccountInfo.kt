/*
 * Holds an account's license, enabled flag and profile summaries for sync.
 */
package com.garvivel.admin.sync.model

import com.garvivel.model2.ProfileSummary

class AccountInfo(
        val license: License,
        val isEnabled: Boolean,
        val profiles: List<ProfileSummary>,
)
