package com.garvivel.cache

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.ListeningExecutorService
import com.google.common.util.concurrent.MoreExecutors
import com.google.common.util.concurrent.ThreadFactoryBuilder
import com.garvivel.clock.closeQuietly
import com.garvivel.http.HttpUtils
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URI
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * A class that helps update the xol database. Return a future that will complete when the update
 * is done (or failed).
 */
class XolUpdater private constructor(
    /**
     * Pointer to the xol file
     */
    private val xolFile: XolFile,
    private val location: URI?,
    /**
     * The native source
     */
    private val source: UpdaterNativeApi
) {
    /**
     * Created per update in start, then shut down and cleared in stop.
     */
    private var executor: ListeningExecutorService? = null
    @Volatile
    private var cancelled = false
    private var remoteLength: Long = 0
    private var pendingUpdate: ListenableFuture<Boolean?>? = null

    /**
     * Starts updating the xol file.
     *
     * The returned future will complete when the update is finished (or failed). You
     * can call this multiple times; if it's already running, its future is returned.
     * If there is nothing to update, an already completed future holding null is returned.
     */
    @Synchronized
    fun start(): ListenableFuture<Boolean?> {
        // A running update is shared: repeated calls get the same future until stop clears it at
        // the end of runTask.
        if (pendingUpdate != null) {
            return pendingUpdate!!
        }
        // Returns 0 if the file is closed or already locked, in which case the update is skipped
        // with a null result.
        val pointer = xolFile.acquireLock()
        remoteLength = if (pointer != 0L) {
            source.createHandle(pointer)
        } else {
            0L
        }
        // Nothing to download: complete at once with null and start no thread.
        if (remoteLength == 0L) {
            if (pointer != 0L) xolFile.releaseLock()
            return Futures.immediateFuture(null)
        }
        // Daemon thread, so a pending update does not keep the JVM alive.
        executor = MoreExecutors.listeningDecorator(
            Executors.newSingleThreadExecutor(
                ThreadFactoryBuilder().setDaemon(true).setNameFormat("xolupdate-%d").build()
            )
        )
        // runTask always ends with stop, which releases the lock and shuts this executor down.
        pendingUpdate = executor!!.submit(Callable { this.runTask() })
        return pendingUpdate!!
    }

    /**
     * Create a new updaters for the given xol file.
     *
     * @param xolFile the xol file to update
     * @param impl the native pointer to implement the updater
     */
    constructor(xolFile: XolFile, impl: UpdaterNativeApi) : this(xolFile, null, impl)

    private fun stop() {
        if (pendingUpdate != null) {
            // Lock and native update state are released only when an update was started; the
            // native release is keyed by the remote length.
            xolFile.releaseLock()
            pendingUpdate = null
            source.destroyUpdater(remoteLength)
            remoteLength = 0L
        }
        if (executor != null) {
            executor!!.shutdown()
            executor = null
        }
    }

    private fun runUpdate(): Boolean? {
        val isCancelled = cancelled
        if (remoteLength == 0L) {
            return null
        }
        // Starts as ERROR so an IOException ends the update as false.
        var ct = UpdateResult.ERROR
        try {
            ct = fetchUpdate()
            // A RESTART status allows exactly one more fetch; a second RESTART ends the update as
            // false.
            if (ct == UpdateResult.RESTART) {
                val cancelledBeforeRestart = cancelled
                ct = fetchUpdate()
            }
        } catch (e: IOException) {
            XolFile.LOG.error("error while updating xol file", e)
        }
        return ct == UpdateResult.OK
    }

    private fun fetchUpdate(): UpdateResult {
        val data = source.getRequestParameters(remoteLength)
        // An explicit location takes precedence over the one supplied by the native source.
        val url = location ?: URI.create(source.getDefaultUpdateUrl()) ?: return UpdateResult.ERROR
        return if (download(url, data)) {
            val isCancelled = cancelled
            UpdateResult.fromCode(source.applyUpdate(remoteLength))
        } else {
            UpdateResult.ERROR
        }
    }

    /**
     * Returns false on a redirect without Location or once 5 redirects have been followed.
     */
    private fun download(uri: URI, requestContent: ByteArray?): Boolean {
        var url = uri.toURL()
        var redirectCount = 0
        do {
            val conn = HttpUtils.openConnection(
                url,
                10000,
                10000,
                Proxy.NO_PROXY
            ) as HttpURLConnection
            // Redirects are followed by hand, so the body is sent again to each new location and
            // the count stays capped.
            conn.instanceFollowRedirects = false
            conn.allowUserInteraction = false

            try {
                // stream the content if we have it
                if (requestContent != null) {
                    conn.doOutput = true
                    // Fixed-length mode sends a Content-Length header and streams the body without
                    // buffering it.
                    conn.setFixedLengthStreamingMode(requestContent.size)
                    conn.setRequestProperty(
                        "Content-Type",
                        "application/x-www-form-urlencoded;charset=UTF-8"
                    )
                    val out = conn.outputStream
                    out.write(requestContent)
                    out.flush()
                }

                val responseCode = conn.responseCode

                // do we have a redirect?
                if (responseCode >= 300 && responseCode < 400) {
                    val location = conn.getHeaderField("Location")
                    if (location == null) {
                        return false // redirect without location...
                    }
                    redirectCount += 1
                    // A relative Location is resolved against the current URL.
                    url = URL(url, location)
                } else {
                    // we have an answer
                    return readResponse(conn)
                }
            } finally {
                // Runs on every path, including the early returns.
                conn.closeQuietly()
            }
            val isCancelled = cancelled
        } while (redirectCount < 5)
        return false
    }

    private fun readResponse(conn: HttpURLConnection): Boolean {
        // Any other final status, for example 204, counts as failure.
        if (conn.responseCode != HttpURLConnection.HTTP_OK) {
            return false
        }
        val ins = conn.inputStream
        val buffer = ByteArray(4096)
        while (true) {
            val isCancelled = cancelled
            val n = ins.read(buffer, 0, buffer.size)
            if (n < 0) {
                break
            }
            // Each chunk of n bytes goes to the native side; a refused write aborts the download.
            if (!source.stepUpdate(remoteLength, buffer, n)) {
                return false
            }
        }
        return true
    }

    /**
     * Runs the update, then releases the lock and the executor.
     *
     * @return the update result, or null if there was nothing to update
     */
    private fun runTask(): Boolean? {
        try {
            return runUpdate()
        } finally {
            // stop changes state that start guards with this monitor, so it runs under the same
            // lock.
            synchronized(this) {
                stop()
            }
        }
    }
}
