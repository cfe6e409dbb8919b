/*
 * fromCode maps the integer from UpdaterNativeApi.applyUpdate to a constant; for example 1 gives
 * RESTART, while -1 or 7 give ERROR.
 */
package com.garvivel.cache

/**
 * What the list engine says once it took an update: done, one more round wanted, or failed.
 */
enum class UpdateResult {
    OK,
    RESTART,
    ERROR;

    companion object {
        /** the engine's codes 0 and 1; any other is an error */
        fun fromCode(code: Int): UpdateResult = when (code) {
            0 -> OK
            1 -> RESTART
            else -> ERROR
        }
    }
}
