/*
 * Once the dictionary definitions have loaded, loads the white and black list engines on two
 * background daemon threads. Each result is exposed through a getter that waits for it. A list
 * file that fails validation gets one blocking update attempt and is then returned whatever the
 * outcome.
 */
package com.garvivel.proxy.xol

import com.google.common.util.concurrent.ThreadFactoryBuilder
import com.garvivel.analyzer.EngineFactory
import com.garvivel.analyzer.dictionary.DictionaryLibrary
import com.garvivel.analyzer.dictionary.DictionaryReader
import com.garvivel.app.exclusions.PlatformService
import com.garvivel.app.profile.Branding
import com.garvivel.cache.ListType
import com.garvivel.cache.XolFile
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class XolListLoader(edition: Branding) : DictionaryLibrary() {
	private val xolFiles = XolFiles(PlatformService.getApplicationSupportDirectory(edition).resolve("xols"))
	/**
	 * These are null until loadDefinitions runs and again after cancelLoading; during those times
	 * the list getters return null.
	 */
	private var whiteFuture: Future<XolFile>? = null
	private var blackFuture: Future<XolFile>? = null

	val loaded: Boolean get() = isLoaded

	fun unload() = cancelLoading()

	val whiteList: XolFile?
		get() {
			// get() blocks the caller until the load task ends. An interruption or a failed task
			// yields null rather than an exception.
			try {
				return whiteFuture?.get()
			} catch (e: InterruptedException) {
			} catch (e: ExecutionException) {
				logger.error("Async error while loading white list")
			}
			return null
		}

	val blackList: XolFile?
		get() {
			try {
				return blackFuture?.get()
			} catch (e: InterruptedException) {
			} catch (e: ExecutionException) {
				logger.error("Async error while loading black list")
			}
			return null
		}

	override fun loadDefinitions(root: File, reader: DictionaryReader) {
		super.loadDefinitions(root, reader)

		// Each list gets its own single-thread executor, so the two loads run in parallel. Daemon
		// threads keep an unfinished load from holding the JVM open.
		val whiteSrv = Executors.newSingleThreadExecutor(
			ThreadFactoryBuilder().setDaemon(true).setNameFormat("load-xol-%d").build(),
		)
		whiteFuture = whiteSrv.submit(Callable { loadWhiteList(whiteSrv) })
		val blackSrv = Executors.newSingleThreadExecutor(
			ThreadFactoryBuilder().setDaemon(true).setNameFormat("load-xol-%d").build(),
		)
		blackFuture = blackSrv.submit(Callable { loadBlackList(blackSrv) })
	}

	/**
	 * Clearing the futures does not stop tasks already running; it only makes the getters return
	 * null from then on.
	 */
	override fun cancelLoading(): Boolean {
		whiteFuture = null
		blackFuture = null
		return super.cancelLoading()
	}

	private fun loadWhiteList(srv: ExecutorService): XolFile {
		val file = EngineFactory.createEngine(xolFiles.whitePath, ListType.White)
		if (!file.isValid) {
			logger.warn("White list loading failed !")
			val updater = file.createUpdater()
			try {
				updater.start().get()
			} catch (ignored: InterruptedException) {
			} catch (e: ExecutionException) {
				logger.warn("White list update failure", e)
			}
		}
		// Shutting down from inside its own task lets this task finish, while the executor accepts
		// no more work and its thread ends afterward.
		srv.shutdown()
		return file
	}

	private fun loadBlackList(srv: ExecutorService): XolFile {
		val file = EngineFactory.createEngine(xolFiles.blackPath, ListType.Black)
		if (!file.isValid) {
			logger.warn("Black list loading failed !")
			val updater = file.createUpdater()
			try {
				updater.start().get()
			} catch (ignored: InterruptedException) {
			} catch (e: ExecutionException) {
				logger.warn("Black list update failure", e)
			}
		}
		srv.shutdown()
		return file
	}
}
