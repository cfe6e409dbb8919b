/*
 * Formats phone numbers with libphonenumber, parsing each one against a default region and
 * dropping any extension.
 */
@file:JvmName("PhoneNumberFormatter")

package com.garvivel.data.model

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat
import com.garvivel.model.ModelLogger

private val phoneUtil = PhoneNumberUtil.getInstance()

private fun formatNumber(s: String?, country: String, format: PhoneNumberFormat?): String? {
    if (s.isNullOrEmpty()) return null
    try {
        val number = phoneUtil.parse(s, country).apply {
            clearExtension()
        }
        // Without a format, the number is rendered in the style it was typed in.
        return if (format != null) phoneUtil.format(number, format) else phoneUtil.formatInOriginalFormat(number, country)
    } catch (e: NumberParseException) {
        ModelLogger.log.info("invalid phone number: '{}'", s, e)
        return null
    }
}

fun String.normalizeToE164(country: String): String =
    formatNumber(this, country, PhoneNumberFormat.E164).let { if (it.isNullOrEmpty()) "<invalid>" else it }
