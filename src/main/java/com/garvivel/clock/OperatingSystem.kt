/*
 * extensions() gives a read-only view over the vararg array; OSX lists dylib before jnilib.
 */
package com.garvivel.clock

/**
 * Operating systems with the file extensions of their native libraries, in lookup order.
 */
enum class OperatingSystem(private vararg val extensions: String) {
    Windows("dll"),
    OSX("dylib", "jnilib"),
    Linux("so");

    fun extensions(): Iterable<String> = extensions.asIterable()
}
