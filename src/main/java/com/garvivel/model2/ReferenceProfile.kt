/*
 * A profile known only by its uuid, written with type "ref".
 */
package com.garvivel.model2

class ReferenceProfile(uuid: String) : LabeledItem(uuid)
