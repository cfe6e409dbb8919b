/*
 * Resolves the white and black list paths in a directory. When a new file is absent, a legacy
 * yellow.xol or green.xol is moved into its place. If neither file exists or the move fails,
 * FileNotFoundException is thrown.
 */
package com.garvivel.proxy.xol

import com.garvivel.database.DatabaseUtil
import java.io.FileNotFoundException
import java.nio.file.Files
import java.nio.file.Path

internal class XolFiles(xolDir: Path) {

	val blackPath: Path
	val whitePath: Path

	init {
		whitePath = xolDir.resolve("white.xol")
		if (!Files.exists(whitePath)) {
			val legacy = xolDir.resolve("yellow.xol")
			if (!Files.exists(legacy) || !DatabaseUtil.move(legacy, whitePath)) {
				throw FileNotFoundException("Invalid whitelist path: $xolDir/white.xol")
			}
		}

		blackPath = xolDir.resolve("black.xol")
		if (!Files.exists(blackPath)) {
			val legacy = xolDir.resolve("green.xol")
			if (!Files.exists(legacy) || !DatabaseUtil.move(legacy, blackPath)) {
				throw FileNotFoundException("Invalid blacklist path: $xolDir/black.xol")
			}
		}
	}
}
