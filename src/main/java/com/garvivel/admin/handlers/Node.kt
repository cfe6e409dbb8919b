/*
 * A single-method contract: handle gets the body reader and a responder, and either may be null.
 */
package com.garvivel.admin.handlers

import com.garvivel.core.api.Reader2
import com.garvivel.core.api.Responder

/**
 * The handler of one request type and opcode.
 */
internal interface Node<T : Enum<T>, S : Enum<S>> {
    fun handle(body: Reader2?, reply: Responder<S>?)
}
