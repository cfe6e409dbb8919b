/*
 * Login email, password and locale, read in that order by toCredentials.
 */
package com.garvivel.admin.sync.model

import java.util.Locale

class Credentials(
        val email: String,
        val password: String,
        val locale: Locale,
)
