/*
 * Stand-in for the service's native macOS library "jservice": the bindings it would hold are the
 * Kotlin stand-ins beside this folder, so the library itself is empty. The build compiles it into
 * target/classes, where NativeLibraryLoader finds it.
 */
