package com.garvivel.analyzer;

import com.garvivel.cache.ListType;
import com.garvivel.cache.XolFile;
import com.garvivel.clock.NativeLibraryLoader;

import java.nio.file.Path;

/**
 * Creates file engines backed by the native library.
 */
public final class EngineFactory {

    /**
     * Returns the result of loading the jxol library when this class was initialised.
     */
    public static boolean isJxolEnabled() {
        return jxolEnabled;
    }
    private static final boolean jxolEnabled;
    static {
        // Runs once, when the class is first initialised. The result never changes afterward.
        jxolEnabled = NativeLibraryLoader.loadLibrary("jxol", false);
    }

    /**
     * Creates a file engine backed by the native library.
     *
     * @param dbPath the path to the database file.
     * @param options the file options
     */
    public static XolFile createEngine(Path dbPath, ListType options) {
        // Does not check isJxolEnabled. toFile needs a default-filesystem path. Each engine gets
        // its own FileBridge.
        return new XolFile(dbPath.toFile(), options, new FileBridge());
    }
}
