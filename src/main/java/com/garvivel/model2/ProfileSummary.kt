/*
 * A lightweight profile entry whose equality and hash use only uuid, while ordering uses name
 * ignoring case, so two entries with equal names compare as 0 yet are not equal.
 */
package com.garvivel.model2

import com.garvivel.data.model.Gender

class ProfileSummary(val uuid: String, val name: String, val gender: Gender?) : Comparable<ProfileSummary> {
    override fun toString() = "$name ($uuid)"
    override fun hashCode() = uuid.hashCode()
    override fun equals(other: Any?): Boolean = (other is ProfileSummary && uuid == other.uuid)
    override fun compareTo(other: ProfileSummary) = name.compareTo(other.name, ignoreCase = true)
}
