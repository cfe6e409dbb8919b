/*
 * Three constants with no codes or behaviour of their own.
 */
package com.garvivel.d.sync

/**
 * What a change from the web service does to the object it names.
 */
enum class ChangeOperation {
    ADD,
    UPDATE,
    REMOVE
}
