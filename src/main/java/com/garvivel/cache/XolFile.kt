package com.garvivel.cache

import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * A pointer to the internal categorisation list.
 *
 *
 * A xol file is a database file used by the internal categorisation engine
 * to match an url with categories.
 *
 *
 * An xol pointer behaves like a lock, allowing you to call matchUrl
 * (internally read) and createUpdater (internally write) but not both at the same time.
 * It's the callers job to use it wisely.
 *
 *
 * Internally this class acts as a pointer to native code that returns the result.
 */
class XolFile(xolFile: File, xolType: ListType, _impl: FileNativeApi) {
    private val nativeBridge: FileNativeApi = _impl
    /**
     * 1 means unlocked and 0 means locked; acquireLock and releaseLock swap these atomically, so
     * only one caller holds the lock at a time.
     */
    private val lockState = AtomicInteger(1) // start unlocked
    private var nativeHandle: Long

    /**
     * Construct a new xol object pointing to the given file.
     *
     * @param xolFile the file to open
     * @param xolType determines how the file is open
     */
    init {
        // A handle of 0 is treated as closed: acquireLock refuses it and finalize skips it.
        nativeHandle = nativeBridge.createFile(xolFile.absolutePath, xolType.ordinal)
    }

    protected fun finalize() {
        // The handle is set to 0 after closing, so it is closed at most once.
        if (nativeHandle != 0L) {
            nativeBridge.destroyFile(nativeHandle)
            nativeHandle = 0
        }
    }

    /**
     * Is the file open?
     *
     * @return true if open
     */
    val isValid: Boolean
        get() = nativeBridge.isFileValid(nativeHandle) && nativeBridge.loadFile(nativeHandle)

    /**
     * Match the passed url in the xol database.
     *
     * * this is not a full http url, only should contains the domain and path
     * * it should not start with a protocol method such as 'https://'
     *
     * @param url the url to match
     * @return the matched categories, or null
     */
    fun matchUrl(url: String): CategorySet? {
        try {
            // The native result is a category bit mask, wrapped in a CategorySet unless it is
            // 0xffff.
            val i = nativeBridge.checkUrl(nativeHandle, url)
            // 0xffff yields no category set
            if (i != 0xffff) {
                return CategorySet(i)
            }
        } catch (e: IllegalArgumentException) {
            LOG.warn("xol url check failed", e)
        }
        return null
    }

    /**
     * Create an updater for this [XolFile].
     * @return a new updater
     */
    fun createUpdater(): XolUpdater {
        return nativeBridge.createUpdater(this)
    }

    /**
     * Use internally to mark the file as locked (being updated).
     *
     * @return the native handle if the lock was acquired, 0 otherwise.
     */
    fun acquireLock(): Long {
        // The handle check comes first, so a closed file never switches the state to locked.
        return if (this.nativeHandle != 0L && lockState.compareAndSet(1, 0)) {
            nativeHandle
        } else 0L
    }

    /**
     * Release the lock on the file
     */
    fun releaseLock() {
        // Only a 0 to 1 change counts; unlocking an unlocked file leaves the state at 1 and only
        // logs.
        if (!lockState.compareAndSet(0, 1)) {
            LOG.error("trying to unlock xol list but was not locked.")
        }
    }

    companion object {
        @JvmField
        val LOG: Logger = LoggerFactory.getLogger(XolFile::class.java)
    }
}
