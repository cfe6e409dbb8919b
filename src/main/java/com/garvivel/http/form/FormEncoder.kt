/*
 * Builds a form body in an in-memory byte buffer, guarded by a small state machine. Each
 * addParameter runs three subclass steps in order: writeParameter writes the parameter's header,
 * appendValue writes the value, and endParameter closes it. build then has the subclass write a
 * trailer and hands back the bytes. Subclasses write only through the append helpers. Once build
 * has run, any addParameter or second build throws IllegalStateException.
 */
package com.garvivel.http.form

import java.io.ByteArrayOutputStream

abstract class FormEncoder protected constructor() {

    private var state = State.OPENDED
    /**
     * Only its emptiness is read, by build, to tell whether any parameter was added; a repeated
     * name does not change that.
     */
    private val parameterNames = HashSet<String>()

    private var buffer = ByteArrayOutputStream()

    abstract fun contentType(): String

    protected fun appendUtf8(str: String): FormEncoder {
        val bytes = str.toByteArray(Charsets.UTF_8)
        appendBytes(bytes)
        return this
    }

    /**
     * Writes the char code as a single byte, which is correct only for ASCII, so codes above 0x7f
     * are refused.
     */
    fun appendChar(c: Char): FormEncoder {
        // Make sure only ASCII character is received.
        if (c.code > 0x7f) throw UnsupportedOperationException("append support only ASCII characters")
        assert(state != State.FINISHED)
        buffer.write(c.code)
        return this
    }

    protected fun appendBytes(bytes: ByteArray): FormEncoder {
        assert(state != State.FINISHED)
        buffer.write(bytes, 0, bytes.size)
        return this
    }

    private fun checkState(expected: State) {
        if (state != expected) throw IllegalStateException("Cannot perform this operation.")
    }

    fun addParameter(name: String, value: String) {
        // Throws if build has already run, because the state is then FINISHED rather than OPENDED.
        checkState(State.OPENDED)
        state = State.PARAMETER

        parameterNames.add(name)
        writeParameter(name, null, false)

        checkState(State.PARAMETER)
        appendValue(value)

        checkState(State.PARAMETER)
        state = State.OPENDED
        endParameter()
    }

    fun build(): ByteArray? {
        checkState(State.OPENDED)
        // With no parameters, not even the trailer is written and null is returned. Either way the
        // state becomes FINISHED, after the trailer, so a second build throws.
        if (!parameterNames.isEmpty()) {
            writeTrailer()
            state = State.FINISHED
            // The buffer is copied out and then reset, so it no longer holds the finished body.
            val bytes = buffer.toByteArray()
            buffer.reset()
            return bytes
        }
        state = State.FINISHED
        return null
    }

    protected open fun appendValue(str: String) {  // default it to use UTF8
        appendUtf8(str)
    }

    protected abstract fun writeParameter(name: String, fileName: String?, binary: Boolean)
    protected abstract fun endParameter()
    protected abstract fun writeTrailer()

    companion object {
        @JvmField val CRLF = byteArrayOf(13, 10)
    }

    private enum class State {
        OPENDED,
        PARAMETER,
        FINISHED
    }
}
