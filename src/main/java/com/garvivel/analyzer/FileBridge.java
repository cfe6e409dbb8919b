/*
 * Implements FileNativeApi by passing each call straight to the matching static method of XOFile,
 * without checking or converting arguments or results. A file is identified by the long handle
 * that createFile returns, and that same handle goes to the load, validity, URL-check and destroy
 * calls. createUpdater pairs a given XolFile with an UpdaterBridge built from this bridge.
 */
package com.garvivel.analyzer;

import com.garvivel.cache.FileNativeApi;
import com.garvivel.cache.XolFile;
import com.garvivel.cache.XolUpdater;

import jni.com.xooloo.engine.XOFile;

/**
 * Wraps API calls from the {@link jni.com.xooloo.engine.XOFile} native class.
 */
final class FileBridge implements FileNativeApi {

    @Override
    public long createFile(String dbPath, int dbFlags) {
        return XOFile.create(dbPath, dbFlags);
    }

    @Override
    public void destroyFile(long xoFileHandle) {
        XOFile.destroy(xoFileHandle);
    }

    @Override
    public boolean loadFile(long xoFileHandle) {
        return XOFile.load(xoFileHandle);
    }

    @Override
    public boolean isFileValid(long xoFileHandle) {
        return XOFile.isValid(xoFileHandle);
    }

    @Override
    public int checkUrl(long xoFileHandle, String url) {
        return XOFile.checkURL(xoFileHandle, url);
    }

    @Override
    public XolUpdater createUpdater(XolFile xoFile) {
        return new XolUpdater(xoFile, new UpdaterBridge(this));
    }
}
