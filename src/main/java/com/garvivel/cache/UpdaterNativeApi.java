/*
 * Calls go in order: createHandle, getRequestParameters, stepUpdate for each chunk of the reply,
 * then applyUpdate, all on the handle createHandle returned, and destroyUpdater ends the session;
 * a 0 handle leaves nothing to step through.
 */
package com.garvivel.cache;

/**
 * The list engine's update of a file: the request to send, the reply's bytes, then the swap.
 */
public interface UpdaterNativeApi {
    /** an update session on a locked file, 0 when there is nothing to update */
    long createHandle(long xoFileHandle);

    void destroyUpdater(long xoUpdaterHandle);

    String getDefaultUpdateUrl();

    byte[] getRequestParameters(long xoUpdaterHandle);

    /** takes the next [length] bytes of the reply; false aborts the update */
    boolean stepUpdate(long xoUpdaterHandle, byte[] reply, int length);

    /** a UpdateResult code */
    int applyUpdate(long xoUpdaterHandle);
}
