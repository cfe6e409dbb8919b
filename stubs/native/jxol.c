/*
 * Stand-in for the native URL list engine "jxol": the bindings are the Kotlin stand-ins in
 * stubs/jni/, so the library itself is empty. Its presence on the class path turns the list
 * updates on, as the real one would.
 */
