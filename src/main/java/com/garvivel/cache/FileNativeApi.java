/*
 * Every method but createUpdater takes the long handle that createFile returned, and that handle
 * names the file to the engine until destroyFile is called.
 */
package com.garvivel.cache;

/**
 * The list engine's file: open by path, test, match URLs, close.
 */
public interface FileNativeApi {
    long createFile(String dbPath, int dbFlags);

    void destroyFile(long xoFileHandle);

    boolean loadFile(long xoFileHandle);

    boolean isFileValid(long xoFileHandle);

    /** the category mask of the URL, 0xffff when it is not listed */
    int checkUrl(long xoFileHandle, String url);

    XolUpdater createUpdater(XolFile xoFile);
}
