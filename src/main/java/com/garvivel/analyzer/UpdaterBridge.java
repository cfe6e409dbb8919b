/*
 * Implements UpdaterNativeApi by passing each call unchanged to the matching static method of
 * XOUpdater. createHandle turns a file handle into an updater handle, and that updater handle is
 * what the request-parameter, step, apply and destroy calls take. stepUpdate passes a reply body
 * together with its HTTP status code, and applyUpdate returns the native int result as is.
 */
package com.garvivel.analyzer;

import com.garvivel.cache.UpdaterNativeApi;

import jni.com.xooloo.engine.XOUpdater;

/**
 * Wraps API calls from the {@link XOUpdater} native class.
 */
final class UpdaterBridge implements UpdaterNativeApi {

    UpdaterBridge(FileBridge fileBridge) {
    }

    @Override
    public long createHandle(long xoFileHandle) {
        return XOUpdater.create(xoFileHandle);
    }

    @Override
    public void destroyUpdater(long xoUpdaterHandle) {
        XOUpdater.destroy(xoUpdaterHandle);
    }

    @Override
    public String getDefaultUpdateUrl() {
        return XOUpdater.getDefaultUpdateURL();
    }

    @Override
    public byte[] getRequestParameters(long xoUpdaterHandle) {
        return XOUpdater.getRequestParameters(xoUpdaterHandle);
    }

    @Override
    public boolean stepUpdate(long xoUpdaterHandle, byte[] reply, int httpStatus) {
        return XOUpdater.step(xoUpdaterHandle, reply, httpStatus);
    }

    @Override
    public int applyUpdate(long xoUpdaterHandle) {
        return XOUpdater.apply(xoUpdaterHandle);
    }
}
